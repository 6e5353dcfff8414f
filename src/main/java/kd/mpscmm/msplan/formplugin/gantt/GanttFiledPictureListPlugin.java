/*
 * Rewrites the list's "picture" column, but only for rows whose "picturetype" is "1", by prefixing
 * the domain context URL to the stored relative path. All other rows keep the default value.
 */
package kd.mpscmm.msplan.formplugin.gantt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.PictureColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.url.UrlService;

/**
 * @description: 自定义重置默认图片路径，为图片类型为1的图片加上域名前缀，返回绝对路径
 */
public class GanttFiledPictureListPlugin extends AbstractListPlugin {

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		Object source = e.getSource();
		String colKey = e.getColKey();
		DynamicObject rowData = e.getRowData();
		if (source instanceof PictureColumnDesc && "picture".equals(colKey) && "1".equals(rowData.getString("picturetype"))) {
			String rootUrl = UrlService.getDomainContextUrl();
			// Drops a trailing slash so that the root and the stored path are joined directly.
			if (rootUrl.endsWith("/")) {
				rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
			}
			String picture = rowData.getString("picture");
			e.setFormatValue(rootUrl + picture);
		}
	}
}
