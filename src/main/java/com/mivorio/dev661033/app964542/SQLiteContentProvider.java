/*
 * Abstract SQLite-backed ContentProvider base holding a per-thread transaction flag.
 */
package com.mivorio.dev661033.app964542;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
