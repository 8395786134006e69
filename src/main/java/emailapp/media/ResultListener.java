package emailapp.media;

/**
 * Receives the outcome of each request that CameraController sends.
 */
public interface ResultListener {

    /**
     * 回调结果通知
     * @param result 结果文件路径，失败时为 null
     * @param id 请求ID
     */
    public abstract void onResult(String result,int id);
}
