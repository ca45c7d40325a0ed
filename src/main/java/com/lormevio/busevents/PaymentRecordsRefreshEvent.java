package com.lormevio.busevents;

/**
 * 缴存记录需要刷新
 */
public class PaymentRecordsRefreshEvent {
}
