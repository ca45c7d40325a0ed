/*
 * Holds one result slot and a canceled flag under this object's monitor. Both setResult and cancel
 * call notifyAll, so a thread waiting on this object wakes for either outcome.
 */
package com.lormevio.nets;

/**
 * 在工作线程等待请求结果：setResult 与 cancel 都会唤醒等待者
 */
public class RequestCallback<T> {
    private T result;
    private boolean canceled;

    public synchronized T getResult() {
        return result;
    }

    public synchronized void setResult(T result) {
        this.result = result;
        notifyAll();
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    public synchronized void cancel() {
        canceled = true;
        notifyAll();
    }
}
