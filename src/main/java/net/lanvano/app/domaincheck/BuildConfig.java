package net.lanvano.app.domaincheck;

/** The built-in domain lists, used until a center server hands out newer ones. */
public final class BuildConfig {
    public static final String[] CENTERDOMAINS = {"center1.example.invalid", "center2.example.invalid"};
    public static final String[] DOMAINS = {"www.example.invalid", "m.example.invalid"};
}
