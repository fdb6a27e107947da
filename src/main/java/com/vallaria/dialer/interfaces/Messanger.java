package com.vallaria.dialer.interfaces;

// Implemented by the activities that host the dialer's fragments.
public interface Messanger {
}
