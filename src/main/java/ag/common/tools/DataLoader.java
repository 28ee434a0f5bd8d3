/*
 * Declares the loading task kinds, only payment, and the callbacks a loader gets: done, progress
 * text or error.
 */
package ag.common.tools;

import ag.a24h.api.Message;

import androidx.annotation.Nullable;

public class DataLoader {
    public enum TaskType {payment}

    public interface Loader {
        void onLoad();

        void onInfo(String message);

        void onError(int code, @Nullable Message message);
    }
}
