package com.common.android.analyticscenter.listener;

/**
 * Receives the messages that the SDK sends to the Unity3D game engine.
 */
public interface UnityMessageListener {
    void sendMessage(String gameObjectName, String methodName, String message);
}
