/*
 * Drives a form that edits a graph on a custom designer control (cc_mgdesigner) and keeps per-node
 * settings beside it. Buttons and lifecycle events send action maps such as addPHMNode,
 * deleteCells, cleanGraph and saveMxgraph to the control through setData. The control answers with
 * custom events that either store its pruned XML in xml_tag or report the id of the selected node.
 * Node settings live as a JSON map in cellsdata_tag, keyed by node id, each holding an algorithm
 * model id and a display name. selectCell loads them into the algomodel and selectname fields, and
 * changes to those fields write back through saveCellData; before save or submit, settings of
 * nodes no longer in the XML are dropped and the entryentity rows are rebuilt.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import com.alibaba.fastjson.JSON;

import java.io.StringReader;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 业务计划编辑界面插件
 *
 */
public class BusinessPlanEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Registers clicks for the five toolbar buttons and hooks the algomodel lookup, so
	 * beforeDoF7Select-style blocking in beforeF7Select can stop picking a model while no node is
	 * selected; the null check covers layouts without that field.
	 */
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[]{"btn_btn","btn_save","btn_savecell","btn_delete","btn_clean"});

		//选择算法模型
		BasedataEdit algoModel = this.getControl("algomodel");
		if(algoModel != null) {
			algoModel.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * Only save and submit are handled: the stored graph XML is parsed and its cells are used to
	 * prune cellsdata_tag and rebuild the entry rows before the operation runs. A blank xml_tag
	 * leaves both untouched, and a parse failure becomes a KDBizException, which stops the
	 * operation.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate formOperate = (FormOperate)e.getSource();
		String key = formOperate.getOperateKey();
		if (!"save".equals(key) && !"submit".equals(key)) {
			return;
		}
		String rootXml =  DynamicObjDataUtil.getDataModelStringData(this.getModel(),"xml_tag");
		if (StringUtils.isBlank(rootXml)) {
			return;
		}
		Document document = null;
		try {
			document = this.parseXml(rootXml);
		} catch (DocumentException ex) {
			throw new KDBizException(ex.getMessage());
		}
		// 取得根节点元素
		Element root = document.getRootElement();
		// elements() returns only the direct children of root, so cell ids are matched at that
		// single level.
		List<Element>  mxCellElements = root.elements();

		this.removeRepeatCellData(mxCellElements);

	}

	/**
	 * 新建操作后清空画布
	 * @param e
	 */
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if(StringUtils.equalsIgnoreCase(key,"new")) {
			this.cleanGraph();
		}
	}

	/**
	 * 新建单据时清空画布
	 * @param e
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//清空
		this.cleanGraph();
	}

	/**
	 * Dispatches messages from the designer control by event name, compared ignoring case: xmlData
	 * carries the graph to store, selectCell and afterAddPHMNode carry the id of the node to load,
	 * and the other three names reset the control or the selection. Unknown names are ignored.
	 */
	@Override
	public void customEvent(CustomEventArgs e){
		super.customEvent(e);
		if(e == null) {
			return;
		}
		IFormView fv = this.getView();
		if (fv == null){
			return;
		}

		String eventName = e.getEventName();
		String eventArgs = e.getEventArgs();
		if("xmlData".equalsIgnoreCase(eventName)) {
			this.setXmlData(eventArgs);
		} else if("selectCell".equalsIgnoreCase(eventName) || "afterAddPHMNode".equalsIgnoreCase(eventName) ) {
			this.selectCell(eventArgs);
		} else if("initxmlData".equalsIgnoreCase(eventName)) {
			this.initXmlData();
		}else if("ClearControlData".equalsIgnoreCase(eventName)) {
			this.clearControlData();
		} else if("cleanFlexData".equalsIgnoreCase(eventName)) {
			this.cleanFlexData();
		}
	}

	/**
	 * 清空选中节点
	 */
	private void cleanFlexData() {
		// Through propertyChanged, a null selectid leads selectIdChanged to clear algomodel and
		// selectname as well.
		this.getModel().setValue("selectid",null);
	}

	/**
	 * 清空控件参数
	 */
	private void clearControlData() {
		// Like most action senders here, this returns quietly when the form has no cc_mgdesigner
		// control.
		CustomControl control = (CustomControl)this.getView().getControl("cc_mgdesigner");
		if(control == null) {
			return;
		}
		control.setData(null);
	}


	/**
	 * 初始化XML数据
	 */
	private void initXmlData() {
		CustomControl control = (CustomControl)this.getView().getControl("cc_mgdesigner");
		if(control == null) {
			return;
		}
		// Sends the stored XML back to the control with Action addxml so an opened bill redraws
		// its graph; with a blank xml_tag nothing is sent and the canvas keeps its current
		// content.
		String xml = (String)this.getModel().getValue("xml_tag");
		if(StringUtils.isNotBlank(xml)) {
			Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("Action","addxml");
			paramsMap.put("xml",xml);
			control.setData(paramsMap);
		}

	}

	/**
	 * 设置xml数据
	 * @param eventArgs
	 */
	private void setXmlData(String eventArgs) {
		try {
			// Only the span from the first "<root>" to the end of the last "</root>" is parsed:
			// lastIndexOf gives the start of the closing tag and 7 is its length, so for
			// "x<root>…</root>y" the text "<root>…</root>" is kept.
			int indexOf = eventArgs.indexOf("<root>");
			int lastIndexOf = eventArgs.lastIndexOf("</root>");
			String rootXml = eventArgs.substring(indexOf, lastIndexOf + 7);
			Document document = this.parseXml(rootXml);
			// 取得根节点元素
			Element root = document.getRootElement();
			List<Element> mxCellElements = root.elements();
			Iterator<Element> iterator = mxCellElements.iterator();
			while (iterator.hasNext()) {
				Element mxCell = iterator.next();
				String vertex = mxCell.attributeValue("vertex");
				String edge = mxCell.attributeValue("edge");
				// Keeps only direct children whose vertex or edge attribute is exactly "1", i.e.
				// nodes and links; other cells are removed through the iterator, which allows
				// changing the list while walking it.
				if (!"1".equals(vertex) && !"1".equals(edge)) {
					iterator.remove();
				}
			}

			// The pruned document is what xml_tag stores, so beforeDoOperation and initXmlData
			// later see only vertices and edges.
			this.getModel().setValue("xml_tag", document.asXML());
		} catch (DocumentException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 解析xml，禁止DOCTYPE及外部实体
	 */
	private Document parseXml(String xml) throws DocumentException {
		// The three features turn off DOCTYPE declarations and external entities before reading; a
		// parser that rejects a feature raises SAXException, which is rethrown as
		// DocumentException so callers handle one exception type.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ex) {
			throw new DocumentException(ex.getMessage(), ex);
		}
		return reader.read(new StringReader(xml));
	}

	/**
	 * 去除重复cell 数据
	 */
	private void removeRepeatCellData(List<Element> mxCellElements){
		// A null list leaves stored data alone; an empty list means the graph has no cells, so all
		// node settings and entry rows are dropped.
		if(mxCellElements == null) {
			return;
		}

		if(mxCellElements.isEmpty()) {
			this.getModel().setValue("cellsdata_tag",null);
			this.getModel().deleteEntryData("entryentity");
			return;
		}

		// Without stored node settings there is nothing to prune, and the entry rows are kept as
		// they are.
		Object cellsdataObj = this.getModel().getValue("cellsdata_tag");
		if((cellsdataObj == null) ||StringUtils.isEmpty(cellsdataObj.toString())) {
			return;
		}

		String cellData = cellsdataObj.toString();
		Map<String, Map<String, String>> cellsDataMap = (Map<String, Map<String, String>>) JSON.parse(cellData);
		Map<String, Map<String, String>> newCellsDataMap = new HashMap<>();
		boolean isExist = false;
		// The entry is rebuilt from scratch: existing rows are deleted, then the new rows are
		// created in one batch between beginInit and endInit.
		AbstractFormDataModel  model =  (AbstractFormDataModel)this.getModel();
		//清空分录
		this.getModel().deleteEntryData("entryentity");
		model.beginInit();
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("seq",new Object[0]);
		vs.addField("entryalgomodel",new Object[0]);
		int seq = 1;
		// For each stored node id, a case-insensitive scan of cell ids decides whether the node
		// still exists; survivors are copied to the new map, and those with a non-blank algomodel
		// add a row in the map's iteration order. Example: stored A (model 10), B (model 20) and C
		// (blank) with cells A and C left give one row (1, 10) and a map of A and C.
		for(Map.Entry<String, Map<String, String>> entry : cellsDataMap.entrySet()) {
			String key = entry.getKey();
			Map<String, String> value = entry.getValue();
			 isExist = false;
			for(Element cell : mxCellElements) {
				String id = cell.attributeValue("id");
				if(StringUtils.equalsIgnoreCase(key,id)) {
					isExist = true;
					break;
				}
			}

			if(isExist){
				newCellsDataMap.put(key,value);
				if(value != null ) {
					String algoModel = value.get("algomodel");
					if(StringUtils.isNotBlank(algoModel)) {
						vs.addRow(new Object[]{seq++,algoModel});
					}
				}
			}
		}

		// 批量创建分录
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		// The rewritten JSON replaces cellsdata_tag, so settings of deleted nodes are gone after
		// save.
		String jsonString = JSON.toJSONString(newCellsDataMap);
		this.getModel().setValue("cellsdata_tag",jsonString);
	}

	/**
	 * Routes the registered buttons by control key; btn_save, btn_savecell and btn_btn are matched
	 * case-sensitively, the other two ignoring case.
	 */
	public void click(EventObject evt) {
		super.click(evt);
		Object srcCtrlObj = evt.getSource();
		Control srcCtrl = srcCtrlObj instanceof Control ? (Control)srcCtrlObj : null;
		if (srcCtrl == null) {
			return;
		}
		String srcCtrlKey = srcCtrl.getKey();
		if("btn_save".equals(srcCtrlKey)) {
			this.saveMxgraph();
		} else if("btn_savecell".equals(srcCtrlKey)) {
			this.saveCellData() ;
		} else if("btn_btn".equals(srcCtrlKey)) {
			this.addNewNode();
		} else if("btn_delete".equalsIgnoreCase(srcCtrlKey)) {
			this.deleteNode();
		} else if("btn_clean".equalsIgnoreCase(srcCtrlKey)) {
			this.cleanGraph();
		}

	}

	private void  saveMxgraph() {
		CustomControl control = (CustomControl)this.getView().getControl("cc_mgdesigner");
		if(control == null) {
			return;
		}
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("Action","saveMxgraph");
		control.setData(paramsMap);
	}

	/**
	 * 添加新的节点
	 */
	private void addNewNode() {
		CustomControl control = (CustomControl)this.getView().getControl("cc_mgdesigner");
		if(control == null) {
			return;
		}

		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("Action","addPHMNode");
		// Each new node gets a random 32-character hex id (a UUID without dashes) and an empty
		// name.
		paramsMap.put("nodeId", getUUID());
		paramsMap.put("name", "");
		control.setData(paramsMap);
	}

	/**
	 * 删除node节点
	 */
	private void deleteNode() {
		CustomControl control = (CustomControl)this.getView().getControl("cc_mgdesigner");
		if(control == null) {
			return;
		}
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("Action","deleteCells");
		control.setData(paramsMap);
	}

	/**
	 * 画布清理
	 */
	private void cleanGraph() {
		CustomControl control = (CustomControl)this.getView().getControl("cc_mgdesigner");
		if(control == null) {
			return;
		}
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("Action","cleanGraph");
		control.setData(paramsMap);
	}


	/**
	 * 选择节点
	 */
	private void selectCell( String cellId) {
		// Records the id first so later edits to algomodel and selectname are saved under this
		// node. With no stored settings, or none for this id, both fields are cleared; otherwise
		// the stored model id (blank meaning none) and name are loaded, and propertyChanged then
		// passes these values to saveCellData under the same id.
		Object cellsdataObj = this.getModel().getValue("cellsdata_tag");
		this.getModel().setValue("selectid",cellId);
		if((cellsdataObj == null) ||StringUtils.isEmpty(cellsdataObj.toString())) {
			this.getModel().setValue("algomodel",null);
			this.getModel().setValue("selectname",null);
			return;
		}
		String cellsdata = (String)cellsdataObj;
		Map<String, Map<String,String>> cellsDataMap = (Map<String, Map<String,String>>) JSON.parse(cellsdata);
		Map<String,String> cellData = cellsDataMap.get(cellId);
		if(cellData != null ) {
			if(!cellData.get("algomodel").isEmpty()) {
				this.getModel().setValue("algomodel",cellData.get("algomodel"));
			} else {
				this.getModel().setValue("algomodel",null);
			}
			this.getModel().setValue("selectname",cellData.get("selectname"));
		} else {
			this.getModel().setValue("algomodel",null);
			this.getModel().setValue("selectname",null);
		}
	}

	/**
	 * 保存数据
	 */
	private boolean saveCellData() {
		// Writes the current algomodel and selectname into cellsdata_tag under selectid, and
		// returns false with a tip when no node is selected so callers can restore the old field
		// value. A blank name is filled from the model's name; a missing model is stored as "".
		// Example: selectid N1, model pk 42 named "MRP", blank name give
		// {"N1":{"algomodel":"42","selectname":"MRP"}}.
		Object cellsdataObj = this.getModel().getValue("cellsdata_tag");
		Object upSelectid   = this.getModel().getValue("selectid");
		if((upSelectid == null) || StringUtils.isEmpty(upSelectid.toString())) {
			//弹出提示
			this.getView().showTipNotification(ResManager.loadKDString("节点ID为空，请先选择节点。", "BusinessPlanEdit_1", "mpscmm-msplan-formplugin", new Object[0]));
			return false;
		}
		String upSelectidstr = (String)upSelectid;
		String selectname =  (String)this.getModel().getValue("selectname");
		Map<String,Map<String,String>> cellsDataMap = null ;
		if((cellsdataObj == null) ||StringUtils.isEmpty(cellsdataObj.toString())) {
			cellsDataMap = new HashMap<>();
		} else {
			String cellsdata = (String)cellsdataObj;
			cellsDataMap = (Map<String, Map<String,String>>) JSON.parse(cellsdata);
		}
		Map<String,String> cellData =  cellsDataMap.getOrDefault(upSelectidstr,new HashMap<>());
		DynamicObject algomodel = (DynamicObject)this.getModel().getValue("algomodel");
		if(algomodel !=null && StringUtils.isBlank(selectname)) {
			selectname = algomodel.getString("name");
		}
		cellData.put("algomodel",algomodel == null ? "" : algomodel.getPkValue().toString());
		cellData.put("selectname",selectname);

		cellsDataMap.put(upSelectidstr,cellData);
		String jsonString = JSON.toJSONString(cellsDataMap);
		this.getModel().setValue("cellsdata_tag",jsonString);
		// Setting selectname here can reach selectNameChanged, which calls saveCellData again with
		// the same inputs, so the stored JSON comes out the same.
		getModel().setValue("selectname",selectname);
		return true;
	}

	/**
	 * 属性字段改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		// Change entries whose old and new values match as strings, ignoring case, are skipped.
		// Any field other than algomodel, selectname, selectid, useorg and xml_tag marks
		// checkDataChange in the page cache, which beforeClosed reads.
		if (event == null) {
			return;
		}
		super.propertyChanged(event);
		IDataEntityProperty dataEntityProperty = event.getProperty();
		String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
		//获取属性名字
		if(StringUtils.isEmpty(propertyName)) {
			return;
		}
		ChangeData[] changeDatas = event.getChangeSet();
		for (ChangeData changeData : changeDatas) {
			Object oldObject = changeData.getOldValue();
			Object newObject = changeData.getNewValue();
			//获取数据实体属性
			DynamicObject propertyValueCDDE = changeData.getDataEntity();

			// 新值与旧值未发生变化
			if (oldObject != null && newObject != null
					&& oldObject.toString().equalsIgnoreCase(newObject.toString())) {
				continue;
			}
			// 判断具体字段
			if ("algomodel".equalsIgnoreCase(propertyName)) {
				// 算法模型改变回调
				alogoModelChanged(oldObject, newObject, propertyValueCDDE);
			} else if ("selectname".equalsIgnoreCase(propertyName)) {
				selectNameChanged(oldObject, newObject, propertyValueCDDE);
			} else if ("selectid".equalsIgnoreCase(propertyName)) {
				selectIdChanged(oldObject,newObject,propertyValueCDDE);
			} else if (StringUtils.equalsIgnoreCase("useorg", propertyName)  || StringUtils.equalsIgnoreCase("xml_tag", propertyName)) {
				//不做处理
			}
			else {
				this.getPageCache().put("checkDataChange", "true");
			}
		}
	}

	/**
	 * 关闭前判断是否检查数据变更。
	 * @param e event
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// 单据状态
		String checkDataChange = this.getPageCache().get("checkDataChange") ;
		// The unsaved-changes prompt is enabled only when the flag is set and status is "A"; edits
		// to algomodel, selectname, selectid, useorg or xml_tag alone never set the flag.
		String status =  DynamicObjDataUtil.getDataModelStringData(this.getModel(),"status");
		if("true".equalsIgnoreCase(checkDataChange) && "A".equalsIgnoreCase(status)) {
			e.setCheckDataChange(true);
		} else {
			e.setCheckDataChange(false);
		}
	}

	/**
	 * Only clearing the selection resets algomodel and selectname, via ControlUtil.setOldValue; a
	 * new non-null id leaves them to selectCell.
	 */
	private void selectIdChanged(Object oldObject,Object newObject,DynamicObject propertyValueCDDE) {
		if(newObject == null) {
			ControlUtil.setOldValue(getView(),getModel(),propertyValueCDDE,"algomodel",null);
			ControlUtil.setOldValue(getView(),getModel(),propertyValueCDDE,"selectname",null);
		}
	}

	/**
	 * 算法模型改变
	 * @param oldObject oldValue
	 * @param newObject newValue
	 * @param propertyValueCDDE dataEntity
	 */
	private void alogoModelChanged(Object oldObject,Object newObject,DynamicObject propertyValueCDDE) {
		// Saves the new model into the selected node's settings; with no node selected, algomodel
		// is given its old value through ControlUtil.setOldValue.
		boolean isSuccess = this.saveCellData();
		if(!isSuccess) {
			ControlUtil.setOldValue(getView(),getModel(),propertyValueCDDE,"algomodel",oldObject);
		}
	}

	/**
	 * 选中名称改变回调
	 * @param oldObject oldValue
	 * @param newObject newValue
	 * @param propertyValueCDDE dataEntity
	 */
	private void selectNameChanged(Object oldObject,Object newObject,DynamicObject propertyValueCDDE) {
		// Non-string values count as an empty name; the label is sent to the control before the
		// settings are saved.
		String value = "";
		if(newObject instanceof String) {
			value = (String)newObject;
		}
		//设置节点数值
		this.setCellValue(value);
		boolean isSuccess = saveCellData();
		if(!isSuccess) {
			ControlUtil.setOldValue(getView(),getModel(),propertyValueCDDE,"selectname",oldObject);
		}

	}

	/**
	 * 设置选中节点的显示值
	 * @param value value
	 */
	private void setCellValue(String value) {
		// Sends setMxValue with the node id so the control relabels only that node; nothing is
		// sent without a selected node.
		Object nodeId = this.getModel().getValue("selectid");
		if(StringUtils.isBlank(nodeId)) {
			return;
		}
		CustomControl control = (CustomControl)this.getView().getControl("cc_mgdesigner");
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("Action","setMxValue");
		paramsMap.put("value",value);
		paramsMap.put("nodeId",nodeId.toString());
		control.setData(paramsMap);
	}

	private String getUUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString().replace("-", "");
	}

	/**
	 * Cancels the algomodel lookup with a tip while no node is selected, since saveCellData needs
	 * selectid to store the chosen model.
	 */
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control con = (Control)evt.getSource();
		String key = con.getKey();
		if(StringUtils.equalsIgnoreCase(key,"algomodel")) {
			String selectId = (String)this.getModel().getValue("selectid");
			if(StringUtils.isBlank(selectId)) {
				//弹出提示
				this.getView().showTipNotification(ResManager.loadKDString("节点ID为空，请先选择节点。", "BusinessPlanEdit_1", "mpscmm-msplan-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}

	}
}
