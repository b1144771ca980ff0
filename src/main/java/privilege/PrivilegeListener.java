package privilege;

/**
 * 特权信息获取结果监听器，提供请求成功回调和失败回调
 */
public interface PrivilegeListener<T> {
    /**
     * 请求出错时调用
     */
    void onError(int code, String msg);

    /**
     * 请求成功时调用
     */
    void onSuccess(T data);
}
