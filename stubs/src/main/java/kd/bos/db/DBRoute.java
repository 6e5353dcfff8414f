package kd.bos.db;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DBRoute {
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute base = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
