/*
 * Drives the "entryentityds" grid of planning periods: it sets which date, count and offset fields
 * each row may edit according to its roll type, and passes dates to and from the "dateselectap"
 * date-picker control. A click on a start or end date text field sends that row's date, period
 * type, theme colour and row index to the picker. The picker answers with a "dateSelect" custom
 * event, and fillSelectedDate writes its JSON back into the same row. For the fixed roll type the
 * period count is then worked out from the period type and the two dates. A change of period type
 * or roll type clears the row's dates, count and offset.
 */
package kd.mpscmm.msplan.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.common.enums.PlanPeriodRollTypeEnum;
import kd.mpscmm.common.enums.PlanPeriodShowTypeEnum;
import kd.mpscmm.msplan.business.planscheme.PlanPeriodHelper;

/**
 * 大纲周期 的处理插件
 */
public class OutlookPeriodFormPlugin extends AbstractFormPlugin {

    /** 控件key-日期选择控件 */
    private static final String DATE_SELECT_AP = "dateselectap";

    /**
     * Event name the date-picker raises when a date is chosen; customEvent acts only when both
     * this name and the DATE_SELECT_AP key match.
     */
    private static final String DATA_SELECT_EVT = "dateSelect";

    /**
     * 注册监听
     * @param e the event object
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering these two text fields is what lets click() receive their clicks and open the
        // picker.
        addClickListeners("startdatetext", "enddatetext");
    }

    /**
     * 数据绑定后事件
     * @param e the event object
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Enable states belong to the view, not the data, so they are applied again for every row
        // each time data is bound.
        initFieldEnableByRollType();
    }

    /**
     * New rows of this entry get the enable state for whatever roll type they start with;
     * additions to any other entry are ignored.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp prop = e.getEntryProp();
        String key = prop.getName();
        // 只处理目标单据体标识
        if (!"entryentityds".equals(key)) {
            return;
        }
        // 获取新增行data
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowData : rowDataEntities) {
            int rowIndex = rowData.getRowIndex();
            String rollType = (String)this.getModel().getValue("rolltype", rowIndex);
            setFieldEnableByRollType(rowIndex, rollType);
        }
    }

    /**
     * 页面加载初始化时，根据规则类型初始化字段启用状态
     */
    private void initFieldEnableByRollType() {
        // 获取明细表格数据
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentityds");
        // An entry with no rows needs no enable states, so nothing is done.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // 遍历所有明细行
        for (int i = 0; i < entries.size(); i++) {
            String rollType = (String)this.getModel().getValue("rolltype", i);
            setFieldEnableByRollType(i, rollType);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // 1.获取key
        String key = e.getKey();
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();


        if (DATE_SELECT_AP.equals(key) && DATA_SELECT_EVT.equals(eventName)) {
            // 回填日期选择控件
            this.fillSelectedDate(eventArgs);
        }
    }

    /**
     * Expects a JSON array whose first element holds displayDate, selectedDate as yyyy-MM-dd,
     * controlKey and rowIndex, the last two echoed from what sendDataToDataSelectControl sent;
     * later elements are ignored and an empty array changes nothing.
     */
    private void fillSelectedDate(String eventArgs) {
        JSONArray jsonArray = JSON.parseArray(eventArgs);
        if (jsonArray == null || jsonArray.isEmpty()) {
            return;
        }
        JSONObject jsonObject = jsonArray.getJSONObject(0);
        String displayDate = jsonObject.getString("displayDate");
        String dateStr = jsonObject.getString("selectedDate");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // If the text can't be parsed with this pattern, the exception is rethrown unchecked
            // before any field is written.
            date = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        String controlKey = jsonObject.getString("controlKey");
        int rowIndex = jsonObject.getInteger("rowIndex");
        if ("startdatetext".equals(controlKey)) {
            this.getModel().setValue("startdatetext", displayDate, rowIndex);
            this.getModel().setValue("startdate", date, rowIndex);
        } else {
            this.getModel().setValue("enddatetext", displayDate, rowIndex);
            this.getModel().setValue("enddate", date, rowIndex);
        }
        // 静态区间时，选择开始或结束日期后，计算周期数
        String rollType = (String)this.getModel().getValue("rolltype", rowIndex);
        // Only the fixed roll type gets its count from the two dates; for the other roll types the
        // count is left as it is.
        if (PlanPeriodRollTypeEnum.FIXED.getValue().equals(rollType)) {
            this.calcPeriodCount(rowIndex);
        }
    }

    /**
     * 计算周期数
     * <p>调用周期生成规则方法</p>
     * @param rowIndex 当前行
     */
    private void calcPeriodCount(int rowIndex) {
        // The count is set to 0 when the period type or either date is missing, or when the end
        // comes before the start; equal dates still go to the helper.
        String periodType = (String)this.getModel().getValue("periodtype", rowIndex);
        Date startDate = (Date)this.getModel().getValue("startdate", rowIndex);
        Date endDate = (Date)this.getModel().getValue("enddate", rowIndex);
        if (StringUtils.isBlank(periodType) || startDate == null || endDate == null) {
            this.getModel().setValue("periodcount", 0, rowIndex);
            return;
        }
        if (endDate.before(startDate)) {
            this.getModel().setValue("periodcount", 0, rowIndex);
            return;
        }
        // The helper's result is stored unchanged; this method does no rounding or range check of
        // its own.
        int periodCount = PlanPeriodHelper.calcPeriodCount(periodType, startDate, endDate);
        this.getModel().setValue("periodcount", periodCount, rowIndex);
    }

    /**
     * 点击事件监听
     * @param evt the event object
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only registered controls reach here, and of those only the two date text fields are
        // handled.
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("startdatetext".equals(key) || "enddatetext".equals(key)) {
            // 给日历控件传递参数
            this.sendDataToDataSelectControl(key);
        }
    }

    /**
     * 给数据选择控件传递参数
     * @param key clickKey
     */
    private void sendDataToDataSelectControl(String key) {
        // 获取当前单据体行
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentityds");
        Map<String, String> data = new HashMap<>(16);
        data.put("controlKey", key);
        data.put("pageId", this.getView().getPageId());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        if ("startdatetext".equals(key)) {
            date = (Date)this.getModel().getValue("startdate", rowIndex);
        } else {
            date = (Date)this.getModel().getValue("enddate", rowIndex);
        }
        // A row with no date yet opens the picker on today's date.
        if (date == null) {
            date = new Date();
        }
        data.put("date", sdf.format(date));
        // The period type is passed so the picker can match how dates are chosen to the row's
        // period type.
        data.put("type", (String)this.getModel().getValue("periodtype", rowIndex));
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        // The user's theme colour is passed so the picker uses the same colours as the page.
        Map<String, Object> themeNumAndVer = UserServiceHelper.getUserThemeNumAndVerNew(currUserId);
        data.put("themeColor", themeNumAndVer.get("color").toString());
        // A new id on each call makes the payload differ on every click, even for the same row and
        // date.
        data.put("random", ID.genStringId());
        data.put("entryKey", "entryentityds");
        data.put("rowIndex",String.valueOf(rowIndex));
        CustomControl control = this.getControl(DATE_SELECT_AP);
        control.setData(data);
    }

    /**
     * 字段值变更事件监听
     * @param e 字段变更参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first changed row is handled, and that row index is used for every branch
        // below.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if ("periodtype".equals(propName)) {
            // 清空单据体其他字段
            this.clearPeriodFields(rowIndex);
        } else if ("startdatetext".equals(propName)) {
            // 清空时，赋空 解决残留问题
            String startDateText = (String)this.getModel().getValue("startdatetext", rowIndex);
            // Blanking the display text also clears the stored date and resets the count to 0, so
            // a hidden date can't outlive its text.
            if (StringUtils.isBlank(startDateText)) {
                this.getModel().setValue("startdate", null, rowIndex);
                this.getModel().setValue("periodcount", 0, rowIndex);
            }
        } else if ("enddatetext".equals(propName)) {
            // 清空时，赋空 解决残留问题
            String endDateText = (String)this.getModel().getValue("enddatetext", rowIndex);
            if (StringUtils.isBlank(endDateText)) {
                this.getModel().setValue("enddate", null, rowIndex);
                this.getModel().setValue("periodcount", 0, rowIndex);
            }
        } else if ("showtype".equals(propName)) {
            // 按时间段 展示， 清空汇总数额字段，解决残留问题
            String showType = (String)this.getModel().getValue("showtype", rowIndex);
            // When values are shown by period, any total in totallab is cleared.
            if (PlanPeriodShowTypeEnum.BY_PERIOD.getValue().equals(showType)) {
                this.getModel().setValue("totallab", null, rowIndex);
            }
        } else if ("rolltype".equals(propName)) {
            // 规则类型字段处理
            this.handleRollTypeChange(rowIndex);
        }
    }

    /**
     * 清空除“周期类型”外
     * <p>除“周期类型”将值清空</p>
     * @param rowIndex 当前行
     */
    private void clearPeriodFields(int rowIndex) {
        // Values written between beginInit and endInit are set as initialisation, so each field is
        // then refreshed in the view one by one below.
        this.getModel().beginInit();
        this.getModel().setValue("startdatetext", "", rowIndex);
        this.getModel().setValue("startdate", null, rowIndex);
        this.getModel().setValue("enddatetext", "", rowIndex);
        this.getModel().setValue("enddate", null, rowIndex);
        this.getModel().setValue("periodcount", 0, rowIndex);
        this.getModel().setValue("periodoffset", 0, rowIndex);
        this.getModel().endInit();
        // 更新前端
        this.getView().updateView("startdatetext", rowIndex);
        this.getView().updateView("startdate", rowIndex);
        this.getView().updateView("enddatetext", rowIndex);
        this.getView().updateView("enddate", rowIndex);
        this.getView().updateView("periodcount", rowIndex);
        this.getView().updateView("periodoffset", rowIndex);
    }

    /**
     * 根据规则类型设置字段启用状态
     * @param rowIndex 当前检查行索引
     * @param rollType 规则类型值
     */
    private void setFieldEnableByRollType(int rowIndex, String rollType) {
        // A blank roll type leaves the row's enable state as it was.
        if (StringUtils.isBlank(rollType)) {
            return;
        }
        // 按规则类型判别
        if (PlanPeriodRollTypeEnum.FIXED.getValue().equals(rollType)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "periodcount", "periodoffset");
            this.getView().setEnable(Boolean.TRUE, rowIndex, "startdatetext", "enddatetext");
        } else if (PlanPeriodRollTypeEnum.ROLLING.getValue().equals(rollType)) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, "periodcount", "periodoffset");
            this.getView().setEnable(Boolean.FALSE, rowIndex, "startdatetext", "enddatetext");
        } else if (PlanPeriodRollTypeEnum.START_ROLLS.getValue().equals(rollType)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "periodcount", "startdatetext");
            this.getView().setEnable(Boolean.TRUE, rowIndex, "periodoffset", "enddatetext");
        } else if (PlanPeriodRollTypeEnum.END_ROLLS.getValue().equals(rollType)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "periodcount", "enddatetext");
            this.getView().setEnable(Boolean.TRUE, rowIndex, "periodoffset", "startdatetext");
        }
    }

    /**
     * 处理规则类型字段变更
     * <p>根据不同的rollType值设置相关字段的启用状态</p>
     * @param rowIndex 当前行索引
     */
    private void handleRollTypeChange(int rowIndex) {
        // 获取当前字段值
        String rollType = (String)this.getModel().getValue("rolltype", rowIndex);
        // A blank roll type neither clears the row nor changes its enable state.
        if (StringUtils.isBlank(rollType)) {
            return;
        }
        // 改变规则类型时，清空除“周期类型”外 字段
        this.clearPeriodFields(rowIndex);
        this.setFieldEnableByRollType(rowIndex, rollType);
    }
}
