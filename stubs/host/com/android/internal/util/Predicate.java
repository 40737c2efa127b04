package com.android.internal.util;

/**
 * The host's part, not the app's: the platform interface of this name, which Android had up to API 29 and the
 * host's android-all (API 35) lacks. The crash reporter the app uses (ACRA 4.9) filters what it reads through it
 * (the process name at its start, the log cat of a report).
 */
@Deprecated
public interface Predicate<T> {
    boolean apply(T t);
}
