/*
 * The two outcomes of the parental PIN dialog: right PIN, or cancelled.
 */
package ag.a24h._leanback.dialog.callback;

public interface ParentControlCallback {
    void success();

    void cancel();
}
