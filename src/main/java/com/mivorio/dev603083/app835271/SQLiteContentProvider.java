/*
 * Abstract content-provider base that holds a per-thread transaction flag.
 */
package com.mivorio.dev603083.app835271;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
