package lorvilia.opencart.mobikul;

/** Holds the SOAP session id that every SOAP call sends. */
public class Singleton {
    private static final Singleton instance = new Singleton();
    static String sessionId;

    public static Singleton getInstance() {
        return instance;
    }

    public void setSessionId(String id) {
        sessionId = id;
    }
}
