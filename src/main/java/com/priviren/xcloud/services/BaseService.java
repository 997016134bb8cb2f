package com.priviren.xcloud.services;

/**
 * Marks the app's service classes in services.impl.
 */
public interface BaseService {
}
