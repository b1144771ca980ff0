package com.torbedor.iReader.Platform.Collection.behavior;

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
}
