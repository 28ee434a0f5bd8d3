/*
 * App-level application class that inherits everything from the shared a24h application.
 */
package ag.redcomtv;

public class a24hApplication extends ag.a24h.a24hApplication {

}
