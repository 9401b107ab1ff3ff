/* Empty stand-in for the SIP engine SDK library: the app only needs it to load. */
