// Stand-in for the AnalyticX analytics bridge, which is not rebuilt here: it only keeps the
// session's context.
package com.diwublog.AnalyticX;

import android.content.Context;

public class AnalyticXBridge {
	public static Context sessionContext;
}
