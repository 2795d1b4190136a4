package ly.eras.delivery;

/** Where everything connects. */
final class Config {
    /**
     * Holds constants only and is never instantiated. HOST completes relative alert URLs, and
     * BACKEND_HOST with API_KEY addresses every backend call.
     */
    private Config() {}

    /** The shell opens the dashboard on the login page. */
    static final String START_URL = "https://shop-portal.example/login";

    /** Hostname of the web app this shell wraps. */
    static final String HOST = "shop-portal.example";

    /** Backend base URL (host only). */
    static final String BACKEND_HOST = "backend-api.example";

    /** Public API key sent with every backend call. */
    static final String API_KEY = "YOUR_PUBLISHABLE_KEY";

    /** App version. */
    static final String VERSION = "1.15.0";
}
