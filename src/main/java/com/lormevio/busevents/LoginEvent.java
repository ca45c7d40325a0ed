package com.lormevio.busevents;

/**
 * 登录成功
 */
public class LoginEvent {
}
