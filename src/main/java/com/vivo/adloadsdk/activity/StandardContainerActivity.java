/*
 * Container for plugin pages declared with this launch mode (see AndroidManifest.xml).
 */
package com.vivo.adloadsdk.activity;

import com.vivo.adloadsdk.activity.base.ContainerProxyActivity;

public class StandardContainerActivity extends ContainerProxyActivity {
}
