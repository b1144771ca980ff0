/*
 * Holds the fields of one click or exposure event as public, mutable members with no logic; every
 * member is text except the exposed-block list and the extra map.
 */
package com.torbedor.iReader.Platform.Collection.behavior;
import java.util.Map;

import java.util.List;

/**
 * Parameters of one click or exposure event: the page, the clicked resource and, for exposures,
 * the exposed blocks.
 */
public class EventMapData {
    public String page_type;
    public String cli_res_type;
    public String cli_res_name;
    public List<ExposeBlock> blocks;

    public String page_name;
    public String page_key;
    public String block_type;
    public String block_name;
    public String block_id;
    public String block_pos;
    public String biz_type;

    /** Id(s) of the clicked or shown resource. */
    public String cli_res_id;
    /** Extra key/value pairs of the event. */
    public Map<String, String> ext;
}
