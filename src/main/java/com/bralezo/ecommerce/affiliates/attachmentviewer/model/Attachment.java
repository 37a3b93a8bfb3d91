/*
 * Serializable base type whose subclasses each supply a text description.
 */
package com.bralezo.ecommerce.affiliates.attachmentviewer.model;

import java.io.Serializable;

public abstract class Attachment implements Serializable{
    public abstract String getDescription();
}
