/*
 * Edit-form plugin for production quota records. It registers itself as the F7 lookup listener for
 * the scene type and the five dimension fields, and fills defaults when a record is created. It
 * shows only the dimension field named by the selected scene type's datadimension, and blocks save
 * when checks fail. afterCreateNewData sets the org, status, row defaults and default scene type.
 * afterBindData and scene type changes drive field visibility. beforeDoOperation runs
 * validateBeforeSave only for the save key: per-row checks, then per-priority sums and duplicate
 * orgs, then a database query for an existing record with the same scene type and dimension value.
 */
package kd.mpscmm.msplan.formplugin.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产配额编辑界面插件
 * 对应表单：msplan_productionquota
 * <p>
 * 功能说明：
 * 1. 场景类型F7参照过滤（仅"生产配额"来源+启用的场景）
 * 2. 数据维度字段联动控制（根据场景类型的datadimension动态显示/隐藏5个维度字段）
 * 3. 新建时默认值（创建组织、使用状态、场景类型、供应比例…）
 * 4. 保存前校验（供应比例 > 0、同一优先级供应比例之和 == 100%、同一优先级不可选重复供应组织）
 */
public class ProductionQuotaEditPlugin extends AbstractBillPlugIn
    implements BeforeF7SelectListener {

  /** 插件应用名称（用于 ResManager 资源定位） */
  private static final String APPLICATION_NAME = "mpscmm-msplan-formplugin";

  // ==================== 字段标识常量 ====================

  /** 场景类型实体 */
  private static final String ENTITY_SCENE_TYPE = "msplan_scenetype";

  /** 创建组织字段 */
  private static final String KEY_CREATE_ORG = "createorg";

  /** 场景类型字段 */
  private static final String KEY_SCENE_TYPE = "scenetype";

  /** 物料字段 */
  private static final String KEY_MATERIAL = "material";

  /** 产品型号字段 */
  private static final String KEY_PRODUCT_MODEL = "productmodel";

  /** 产品系列字段 */
  private static final String KEY_PRODUCT_SERIES = "productseries";

  /** 产品大类字段 */
  private static final String KEY_PRODUCT_FAMILY = "productfamily";

  /** 产品线字段 */
  private static final String KEY_PRODUCT_LINE = "productline";

  /** 使用状态字段 */
  private static final String KEY_USE_STATUS = "usestatus";

  /** 供应组织分录实体 */
  private static final String KEY_ENTRY_ENTITY = "entryentity";

  /** 供应组织字段 */
  private static final String KEY_SUPPLY_ORG = "supplyorg";

  /** 供应比例字段 */
  private static final String KEY_SUPPLY_RATIO = "supplyratio";

  /** 优先级字段 */
  private static final String KEY_PRIORITY = "priority";

  /** 生效日期字段 */
  private static final String KEY_EFFECTIVE_DATE = "effectivedate";

  /** 失效日期字段 */
  private static final String KEY_EXPIRY_DATE = "expirydate";

  // ==================== 数据维度常量 ====================

  /** 维度：物料 */
  private static final String DIM_MATERIAL = "material";

  /** 维度：产品型号 */
  private static final String DIM_PRODUCT_MODEL = "productmodel";

  /** 维度：产品系列 */
  private static final String DIM_PRODUCT_SERIES = "productseries";

  /** 维度：产品大类 */
  private static final String DIM_PRODUCT_FAMILY = "productfamily";

  /** 维度：产品线 */
  private static final String DIM_PRODUCT_LINE = "productline";

  /** 数据维度 → 表单字段映射 */
  private static final Map<String, String> DIMENSION_FIELD_MAP = new LinkedHashMap<>();

  static {
    // A LinkedHashMap keeps clearing and visibility updates walking the dimensions in this fixed
    // order. Keys are the values datadimension can hold, and here each equals the field key it
    // maps to.
    DIMENSION_FIELD_MAP.put(DIM_MATERIAL, KEY_MATERIAL);
    DIMENSION_FIELD_MAP.put(DIM_PRODUCT_MODEL, KEY_PRODUCT_MODEL);
    DIMENSION_FIELD_MAP.put(DIM_PRODUCT_SERIES, KEY_PRODUCT_SERIES);
    DIMENSION_FIELD_MAP.put(DIM_PRODUCT_FAMILY, KEY_PRODUCT_FAMILY);
    DIMENSION_FIELD_MAP.put(DIM_PRODUCT_LINE, KEY_PRODUCT_LINE);
  }

  /** 配额数据实体 */
  private static final String ENTITY_PRODUCTION_QUOTA = "msplan_productionquota";

  /** 维度F7字段数组（初始化时统一注册） */
  private static final String[] DIMENSION_F7_FIELDS = {
      KEY_MATERIAL, KEY_PRODUCT_MODEL, KEY_PRODUCT_SERIES, KEY_PRODUCT_FAMILY, KEY_PRODUCT_LINE};

  // ==================== 初始化 ====================

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // 场景类型F7过滤
    BasedataEdit sceneTypeEdit = (BasedataEdit) this.getControl(KEY_SCENE_TYPE);
    // A control absent from the form layout comes back as null and is skipped rather than cast and
    // used.
    if (sceneTypeEdit != null) {
      sceneTypeEdit.addBeforeF7SelectListener(this);
    }
    // 数据维度字段F7过滤（仅已审核+启用的物料/辅助资料）
    for (String fieldKey : DIMENSION_F7_FIELDS) {
      BasedataEdit dimEdit = (BasedataEdit) this.getControl(fieldKey);
      // The same plugin instance serves both the scene type and the dimension lookups;
      // beforeF7Select tells them apart by property name.
      if (dimEdit != null) {
        dimEdit.addBeforeF7SelectListener(this);
      }
    }
  }

  /**
   * 新建数据后：设置创建组织、使用状态、分录默认值、场景类型默认值
   *
   * @param e 事件对象
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // 设置创建组织为当前登录用户所属组织
    long currentOrgId = RequestContext.get().getOrgId();
    // The org is written only when the id is positive; otherwise createorg keeps whatever the form
    // gave it.
    if (currentOrgId > 0) {
      this.getModel().setValue(KEY_CREATE_ORG, currentOrgId);
    }
    // 设置使用状态默认值为"可用"
    this.getModel().setValue(KEY_USE_STATUS, "A");
    // 为已存在的分录行设置默认值
    this.setEntryDefaults();
    // 设置场景类型默认值（取来源=生产配额的默认场景类型）
    this.setDefaultSceneType();
  }

  /**
   * 数据加载完成后：根据已选场景类型控制数据维度字段的显示/隐藏
   *
   * @param e 事件对象
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // This also runs when an existing record is opened, so a saved record shows only the dimension
    // field of its stored scene type.
    this.updateDimensionFieldVisibility();
  }

  // ==================== 字段值变更处理 ====================

  /**
   * 字段值变更事件：场景类型变更时，联动清空并控制数据维度字段显隐
   *
   * @param e 事件对象
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String name = e.getProperty().getName();
    // Only a scene type change reacts here; editing a dimension value itself clears nothing.
    if (KEY_SCENE_TYPE.equals(name)) {
      // 场景类型变更时，先清空所有维度字段
      this.clearAllDimensionFields();
      // 再根据新场景类型的数据维度控制字段显隐
      this.updateDimensionFieldVisibility();
    }
  }

  /**
   * 新增分录行后：设置默认值
   *
   * @param e 添加行事件参数
   */
  @Override
  public void afterAddRow(AfterAddRowEventArgs e) {
    super.afterAddRow(e);
    // afterAddRow fires for any entry grid, so the name check limits defaults to the supply-org
    // entry.
    if (KEY_ENTRY_ENTITY.equals(e.getEntryProp().getName())) {
      int insertRow = e.getInsertRow();
      this.setEntryRowDefaults(insertRow);
    }
  }

  // ==================== F7参照过滤 ====================

  /**
   * F7参照打开前：场景类型过滤来源=生产配额、启用的数据；维度字段过滤已审核、启用的数据
   *
   * @param e 前置F7选择事件参数
   */
  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    String fieldKey = e.getProperty().getName();
    // The scene type lookup uses the same source and enable conditions as setDefaultSceneType, but
    // without the isdefault condition, so every enabled production-quota scene type is listed.
    if (KEY_SCENE_TYPE.equals(fieldKey)) {
      // 场景种类过滤：来源 = 生产配额（allocsource=production_quota）
      QFilter sourceFilter = new QFilter("allocsource", "=", "production_quota");
      // 场景种类过滤：启用状态=1（enable=1）
      QFilter enableFilter = new QFilter("enable", "=", "1");
      // The two conditions are joined with and into one custom filter on the lookup query.
      e.addCustomQFilter(sourceFilter.and(enableFilter));
    } else if (Arrays.asList(DIMENSION_F7_FIELDS).contains(fieldKey)) {
      // 维度字段过滤：仅已审核(status=C)+启用(enable=1)的物料/辅助资料
      QFilter statusFilter = new QFilter("status", "=", "C");
      QFilter enableFilter = new QFilter("enable", "=", "1");
      // All five dimension lookups share one filter: audited status C and enable "1".
      e.addCustomQFilter(statusFilter.and(enableFilter));
    }
  }

  // ==================== 操作拦截 ====================

  /**
   * 操作执行前：保存前校验（供应比例 > 0、同一优先级比例之和 == 100%、同一优先级不可选重复供应组织）
   *
   * @param args 操作前事件参数
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate operate = (FormOperate) args.getSource();
    String operateKey = operate.getOperateKey();
    // Any other operation key passes through without these checks.
    if ("save".equals(operateKey)) {
      if (!this.validateBeforeSave()) {
        // Cancelling stops the save; the validator has already shown its own message, so nothing
        // more is shown here.
        args.setCancel(true);
      }
    }
  }

  // ==================== 私有方法 ====================

  /**
   * 为所有已有分录行设置默认值（供应比例、优先级、生效日期、失效日期）
   */
  private void setEntryDefaults() {
    // Covers only rows present when the record is created; rows added later get the same defaults
    // through afterAddRow.
    int rowCount = this.getModel().getEntryRowCount(KEY_ENTRY_ENTITY);
    for (int i = 0; i < rowCount; i++) {
      // Every default row gets ratio 1 under priority 1, so save is refused until the ratios
      // within that priority total 100.
      this.setEntryRowDefaults(i);
    }
  }

  /**
   * 为指定分录行设置默认值（供应比例、优先级、生效日期、失效日期）
   *
   * @param rowIndex 要设置默认值的分录行索引
   */
  private void setEntryRowDefaults(int rowIndex) {
    // 供应比例默认 1
    this.getModel().setValue(KEY_SUPPLY_RATIO, new BigDecimal("1"), rowIndex);
    // 优先级默认 1
    this.getModel().setValue(KEY_PRIORITY, 1, rowIndex);
    // 生效日期默认当天
    this.getModel().setValue(KEY_EFFECTIVE_DATE, new Date(), rowIndex);
    // 失效日期默认 2029-12-31
    Calendar cal = Calendar.getInstance();
    // Calendar.getInstance starts at the current moment, so each field down to milliseconds is set
    // explicitly. The result is 2029-12-31 00:00:00.000 in the default time zone, not that day at
    // the creation clock time.
    cal.set(Calendar.YEAR, 2029);
    cal.set(Calendar.MONTH, Calendar.DECEMBER);
    cal.set(Calendar.DAY_OF_MONTH, 31);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    // Expiry is fixed per row. Effective date is today, so effective ≤ expiry holds for defaults
    // up to that day.
    this.getModel().setValue(KEY_EXPIRY_DATE, cal.getTime(), rowIndex);
  }

  /**
   * 设置场景类型的默认值：取来源=生产配额、默认规则=是的启用数据
   * <p>
   * 若存在多条则取第1条，若无匹配数据则不设置默认值。
   */
  private void setDefaultSceneType() {
    QFilter sourceFilter = new QFilter("allocsource", "=", "production_quota");
    // enable is compared as the string "1" while isdefault is compared as a Boolean, matching how
    // the lookup filter above treats enable.
    QFilter defaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
    QFilter enableFilter = new QFilter("enable", "=", "1");
    // Only id is loaded. That is enough because the scene type field stores a reference.
    DynamicObject[] sceneTypes = BusinessDataServiceHelper.load(
        ENTITY_SCENE_TYPE, "id", new QFilter[] {sourceFilter, defaultFilter, enableFilter});
    // No order is given to the query, so when several defaults match, the one chosen is whichever
    // comes back first. With no match, the field is left empty and all dimension fields stay
    // hidden.
    if (sceneTypes != null && sceneTypes.length > 0) {
      this.getModel().setValue(KEY_SCENE_TYPE, sceneTypes[0]);
    }
  }

  // ==================== 数据维度字段联动 ====================

  /**
   * 根据当前场景类型的 datadimension 字段，控制对应维度字段的显示/隐藏。
   * <p>
   * 维度字段 datadimension 可能存在以下取值：
   * <li>material       → 显示 material 字段</li>
   * <li>productmodel   → 显示 productmodel 字段</li>
   * <li>productseries  → 显示 productseries 字段</li>
   * <li>productfamily  → 显示 productfamily 字段</li>
   * <li>productline    → 显示 productline 字段</li>
   * <li>空 / 其他      → 全部隐藏</li>
   * 被隐藏的字段不会在表单上显示。
   */
  private void updateDimensionFieldVisibility() {
    // With no scene type, dataDimension stays empty, so every dimension field is hidden.
    DynamicObject sceneType = (DynamicObject) this.getModel().getValue(KEY_SCENE_TYPE);
    String dataDimension = "";
    if (sceneType != null) {
      dataDimension = sceneType.getString("datadimension");
    }
    for (Map.Entry<String, String> entry : DIMENSION_FIELD_MAP.entrySet()) {
      String dimKey = entry.getKey();
      String fieldKey = entry.getValue();
      // For example, datadimension "productseries" makes only productseries visible. A value
      // outside the five keys hides all five.
      boolean isActive = StringUtils.isNotEmpty(dataDimension) && dimKey.equals(dataDimension);
      this.getView().setVisible(isActive, fieldKey);
      if (isActive) {
        // Only the shown field is re-enabled; hidden fields keep whatever enable state they had.
        this.getView().setEnable(true, fieldKey);
      }
    }
  }

  /**
   * 清空所有数据维度字段的值（场景类型变更时调用）。
   */
  private void clearAllDimensionFields() {
    for (String fieldKey : DIMENSION_FIELD_MAP.values()) {
      // All five are cleared, including the one the new scene type is about to show, so no value
      // chosen under the old scene type survives.
      this.getModel().setValue(fieldKey, null);
    }
  }

  /**
   * 保存前校验：供应比例 > 0；供应比例按优先级之和 == 100%；同一优先级不可选重复供应组织
   * <p>
   * 校验失败时通过 {@code view.showTipNotification()} 向前台弹出提示。
   * 校验规则：
   * <ul>
   *   <li>每行供应比例必须 > 0</li>
   *   <li>每行优先级必须 > 0（大于0的整数）</li>
   *   <li>生效日期 ≤ 失效日期（逻辑关系）</li>
   *   <li>同一优先级下所有行的供应比例之和 == 100%</li>
   *   <li>同一优先级下供应组织不可重复</li>
   *   <li>同一场景类型下不可存在相同的数据维度字段值</li>
   * </ul>
   *
   * @return true 校验通过；false 校验失败（已弹出提示）
   */
  private boolean validateBeforeSave() {
    DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
    // An empty entry passes at once, which also skips the dimension uniqueness query at the end.
    if (entries == null || entries.isEmpty()) {
      return true;
    }
    // 逐行校验：供应比例 > 0、优先级 > 0、生效日期 ≤ 失效日期
    for (int i = 0; i < entries.size(); i++) {
      DynamicObject entry = entries.get(i);
      BigDecimal ratio = entry.getBigDecimal(KEY_SUPPLY_RATIO);
      // An empty ratio is treated the same as zero and rejected.
      if (ratio == null || ratio.compareTo(BigDecimal.ZERO) <= 0) {
        String msg = ResManager.loadKDString(
            "第%d行供应比例必须大于0",
            "ProductionQuotaEditPlugin_1",
            APPLICATION_NAME);
        this.getView().showTipNotification(String.format(msg, i + 1));
        return false;
      }
      int priority = entry.getInt(KEY_PRIORITY);
      if (priority <= 0) {
        String msg = ResManager.loadKDString(
            "第%d行优先级必须为大于0的整数",
            "ProductionQuotaEditPlugin_2",
            APPLICATION_NAME);
        this.getView().showTipNotification(String.format(msg, i + 1));
        return false;
      }
      Date effectiveDate = entry.getDate(KEY_EFFECTIVE_DATE);
      Date expiryDate = entry.getDate(KEY_EXPIRY_DATE);
      // If either date is empty, the row is not checked. Equal dates pass because after is strict.
      if (effectiveDate != null && expiryDate != null && effectiveDate.after(expiryDate)) {
        String msg = ResManager.loadKDString(
            "第%d行生效日期不能晚于失效日期",
            "ProductionQuotaEditPlugin_3",
            APPLICATION_NAME);
        this.getView().showTipNotification(String.format(msg, i + 1));
        return false;
      }
    }
    // 按优先级分组：校验供应比例之和 == 100%
    Map<Integer, BigDecimal> priorityRatioSum = new LinkedHashMap<>();
    for (DynamicObject entry : entries) {
      int priority = entry.getInt(KEY_PRIORITY);
      BigDecimal ratio = entry.getBigDecimal(KEY_SUPPLY_RATIO);
      // For example, priority 1 rows of 60 and 40 sum to 100 and pass, while a lone priority 2 row
      // of 50 fails with a current sum of 50.
      priorityRatioSum.merge(
          priority, ratio != null ? ratio : BigDecimal.ZERO, BigDecimal::add);
    }
    BigDecimal hundred = new BigDecimal("100");
    for (Map.Entry<Integer, BigDecimal> sumEntry : priorityRatioSum.entrySet()) {
      // compareTo ignores scale, so 100.00 counts as equal to 100, where equals would not.
      if (sumEntry.getValue().compareTo(hundred) != 0) {
        // %% escapes the literal percent signs for String.format.
        String msg = ResManager.loadKDString(
            "优先级%d的供应比例之和必须为100%%，当前为%s%%",
            "ProductionQuotaEditPlugin_4",
            APPLICATION_NAME);
        this.getView().showTipNotification(
            String.format(
                msg, sumEntry.getKey(), sumEntry.getValue().toPlainString()));
        return false;
      }
    }
    // 校验同一优先级下供应组织不可重复
    Map<Integer, Set<Object>> priorityOrgMap = new HashMap<>();
    for (int i = 0; i < entries.size(); i++) {
      DynamicObject entry = entries.get(i);
      int priority = entry.getInt(KEY_PRIORITY);
      DynamicObject supplyOrg = entry.getDynamicObject(KEY_SUPPLY_ORG);
      // Rows without a supply org are skipped, so several empty rows in one priority are not
      // reported as duplicates.
      if (supplyOrg != null) {
        Object orgId = supplyOrg.getPkValue();
        Set<Object> orgSet = priorityOrgMap.computeIfAbsent(priority, k -> new HashSet<>());
        // add returns false on the second occurrence, so the reported row is the later of the two
        // duplicates.
        if (!orgSet.add(orgId)) {
          String msg = ResManager.loadKDString(
              "第%d行存在重复的供应组织（同一优先级下供应组织不能重复）",
              "ProductionQuotaEditPlugin_5",
              APPLICATION_NAME);
          this.getView().showTipNotification(String.format(msg, i + 1));
          return false;
        }
      }
    }
    // 校验同一场景类型下不可存在相同的数据维度字段值
    if (!this.validateDimensionUnique()) {
      return false;
    }
    return true;
  }

  /**
   * 校验同一场景类型下不可存在相同的数据维度字段值。
   * <p>
   * 根据场景类型的 {@code datadimension} 字段确定需要校验的维度字段，
   * 查询 {@code msplan_productionquota} 是否已存在相同场景类型 + 相同维度值的数据。
   * 若场景类型或其数据维度为空，则不校验。
   * 编辑保存时排除当前数据自身。
   *
   * @return true 校验通过；false 校验失败（已弹出提示）
   */
  private boolean validateDimensionUnique() {
    DynamicObject sceneType = (DynamicObject) this.getModel().getValue(KEY_SCENE_TYPE);
    // Validation passes without querying when the scene type, its datadimension, or a mapped field
    // is missing.
    if (sceneType == null) {
      return true;
    }
    String dataDimension = sceneType.getString("datadimension");
    if (StringUtils.isEmpty(dataDimension)) {
      return true;
    }
    String dimFieldKey = DIMENSION_FIELD_MAP.get(dataDimension);
    if (dimFieldKey == null) {
      return true;
    }
    // 获取当前维度字段值，维度值为空则不校验
    DynamicObject dimValue = (DynamicObject) this.getModel().getValue(dimFieldKey);
    // Only the one field chosen by datadimension is compared; the other four dimensions play no
    // part.
    if (dimValue == null) {
      return true;
    }
    // 获取当前数据PK（编辑保存时排除自身，新增时为空）
    Object currentId = this.getModel().getDataEntity().getPkValue();
    // 构建查询条件
    QFilter sceneFilter = new QFilter(KEY_SCENE_TYPE + ".id", "=", sceneType.getPkValue());
    // Both conditions compare reference ids, so another record matches only if it points at the
    // same scene type and the same dimension entry.
    QFilter dimFilter = new QFilter(dimFieldKey + ".id", "=", dimValue.getPkValue());
    List<QFilter> filters = new ArrayList<>();
    filters.add(sceneFilter);
    filters.add(dimFilter);
    // 编辑保存时排除自身
    if (currentId != null && !"0".equals(currentId.toString())) {
      filters.add(new QFilter("id", "!=", currentId));
    }
    // 查询是否存在相同数据
    DynamicObject existing = QueryServiceHelper.queryOne(
        ENTITY_PRODUCTION_QUOTA,
        "id",
        filters.toArray(new QFilter[0]));
    // Use status is not filtered, so a disabled record with the same pair also blocks the save.
    if (existing != null) {
      String msg = ResManager.loadKDString(
          "已存在相同场景类型和条件维度值的生产配额数据，不允许重复",
          "ProductionQuotaEditPlugin_6",
          APPLICATION_NAME);
      this.getView().showTipNotification(msg);
      return false;
    }
    return true;
  }

}
