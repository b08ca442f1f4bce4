package emojiconfig;

public interface LoadCallback {
    void onFailed(Throwable error);
}
