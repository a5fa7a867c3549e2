package com.lorvitia.ISee;

/**
 * The stream settings of a camera on normal streaming: its stream is the one whose bitrate
 * VideoSettings sets, so this is that screen under this name.
 */
public class NormalSettings extends VideoSettings {
}
