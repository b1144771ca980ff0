/*
 * A plain holder of one exposed block's fields, all kept as text.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

/**
 * One exposed block of an exposure event: its id, name, type and position.
 */
public class ExposeBlock {
    public String id;
    public String name;
    public String type;
    public String pos;
}
