package com.solmetro.gt.icc;

/**
 * Listens for the sub-container policy.
 */
public interface ContainerListener {
}
