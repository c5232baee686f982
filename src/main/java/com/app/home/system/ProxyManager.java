package com.app.home.system;

import com.b.component.BaseComponent;

/**
 * The component that sends "com.garvivel.proxy-setting.did-change", which HelperServer relays to
 * the desktop helpers.
 */
public class ProxyManager extends BaseComponent {
}
