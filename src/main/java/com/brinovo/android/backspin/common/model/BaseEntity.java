package com.brinovo.android.backspin.common.model;

/**
 * Common base of the SDK's models and their parts.
 */
public abstract class BaseEntity {
}
