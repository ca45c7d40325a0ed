package com.lormevio.busevents;

/**
 * 账户刷新成功
 */
public class RefreshEvent {
}
