/*
 * Base of the host's container activities, which show plugin pages. ActivityLoader takes a page
 * prefix only when it names one of its subclasses.
 */
package com.vivo.adloadsdk.activity.base;

import android.app.Activity;

public class ContainerProxyActivity extends Activity {
}
