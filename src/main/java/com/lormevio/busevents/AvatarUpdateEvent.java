package com.lormevio.busevents;

/**
 * 头像已更换
 */
public class AvatarUpdateEvent {
}
