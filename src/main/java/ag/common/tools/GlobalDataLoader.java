/*
 * Hands a task to the part that loads it: start() first reports the task through onInfo, then for
 * payment passes the same loader on to Billing.
 */
package ag.common.tools;

import ag.a24h.api.billing.Billing;

/**
 * Runs the app's loading tasks.
 */
public class GlobalDataLoader {
    /**
     * Created eagerly when the class loads, so getInstance() never returns null.
     */
    private static final GlobalDataLoader instance = new GlobalDataLoader();

    public static GlobalDataLoader getInstance() {
        return instance;
    }

    public void start(DataLoader.TaskType type, DataLoader.Loader loader) {
        loader.onInfo("start " + type);
        if (type == DataLoader.TaskType.payment)
            Billing.getInstance().load(loader);
    }
}
