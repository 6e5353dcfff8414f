package kd.mpscmm.msplan.mrp.formplugin.pojo;

import java.io.Serializable;

/**
 * One resource data source as it is kept in a page cache list ("billDatas").
 */
public class ResourceDataPOJO implements Serializable {
}
