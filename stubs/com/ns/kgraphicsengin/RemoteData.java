// Stand-in for the kgraphicsengin library's RemoteData, which can't be had: fetches a URL over
// HTTP with Apache HttpClient in the background and hands the listener the answer, parsed as XML
// or as plain text, or null when the fetch fails.
package com.ns.kgraphicsengin;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RemoteData extends AsyncTask<String, Void, RemoteData.RemoteProperty> {
	public static final int RESULT_XML = 1, RESULT_PLANE_TEXT = 2;

	public interface OnRemoteCompleated {
		void remoteCompleated(RemoteProperty rp);
	}

	private final int id;
	private final OnRemoteCompleated listener;
	private int resultType;
	private ProgressDialog progress;

	public RemoteData(int id, OnRemoteCompleated listener) {
		this.id = id;
		this.listener = listener;
	}

	public void setProgressDialog(Context ctx) {
		progress = new ProgressDialog(ctx);
		progress.setMessage("Please wait...");
	}

	public void execute(int resultType, String[] urls) {
		this.resultType = resultType;
		execute(urls);
	}

	@Override
	protected void onPreExecute() {
		if (progress != null) {
			progress.show();
		}
	}

	@Override
	protected RemoteProperty doInBackground(String... urls) {
		try {
			String text = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(urls[0])).getEntity());
			Document document = null;
			if (resultType == RESULT_XML) {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(text)));
			}
			return new RemoteProperty(id, document, text);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(RemoteProperty rp) {
		if (progress != null) {
			progress.dismiss();
		}
		listener.remoteCompleated(rp);
	}

	public static class RemoteProperty {
		private final int id;
		private final Document document;
		private final String planeData;

		RemoteProperty(int id, Document document, String planeData) {
			this.id = id;
			this.document = document;
			this.planeData = planeData;
		}

		public int getId() {
			return id;
		}

		public Document getDocument() {
			return document;
		}

		public String getPlaneData() {
			return planeData;
		}

		// The text of the first element named tag inside e, or null when there is none.
		public String getValue(Element e, String tag) {
			NodeList nodes = e.getElementsByTagName(tag);
			return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
		}
	}
}
