/*
 * Immutable event carrying the new nickname given at construction.
 */
package com.lormevio.busevents;

/**
 * 昵称已修改
 */
public class NicknameChangeEvent {
    private final String nickname;

    public NicknameChangeEvent(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }
}
