// Stand-in for the host's screenshot options class, which no registry serves here; captureScreenshot
// takes it and reads nothing of it.
package io.sentry.android.core;

public class S_2 {}
