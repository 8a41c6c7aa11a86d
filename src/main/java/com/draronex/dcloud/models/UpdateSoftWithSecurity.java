/*
 * JSON model that keeps only the package's CodeNo from that list.
 */
package com.draronex.dcloud.models;

/**
 * A package in the cloud's list of packages to download.
 */
public class UpdateSoftWithSecurity {
    public String CodeNo;
}
