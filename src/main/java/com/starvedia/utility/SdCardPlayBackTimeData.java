package com.starvedia.utility;

/** Declared by SdCardPlayBack; nothing uses it yet. */
public class SdCardPlayBackTimeData {
}
