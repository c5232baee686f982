package com.platform.home.service;

import com.b.component.BaseComponent;

/**
 * Service component registered last among the home components (HomeServer.getFloatClass);
 * subclasses supply the edition's own service. The base one has no work of its own.
 */
public class FloatService extends BaseComponent {
}
