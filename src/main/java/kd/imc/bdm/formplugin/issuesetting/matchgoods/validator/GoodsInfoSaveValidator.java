/*
 * Validates a batch of manually set goods records before they are saved. While holding a
 * distributed lock, it checks each record's required fields and preferential-policy consistency,
 * and groups records by a composite key of goods code, name, merged tax class code, tax rate and
 * policy content, flagging any later batch record with a key already seen. Only when every record
 * passes are stored records with the batch's goods codes loaded, minus the batch's own ids, and
 * matched on the same key. A match is an error when the two records' usable organisations overlap
 * or either is usable by all organisations.
 */
package kd.imc.bdm.formplugin.issuesetting.matchgoods.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.formplugin.issuesetting.matchgoods.helper.CtrlStrategyHelper;

public class GoodsInfoSaveValidator extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.dataEntities;

		// 加锁调用
		DLock lock = DLock.create("ImcSimManualSetGoodsInfoGoodsInfoSaveValidator");
		try {
			// If the lock is not obtained within the 500 timeout, the save is rejected with a
			// business exception rather than validated without the lock.
			if (lock.tryLock(500)) {

				// 先对本次数据做字段校验
				HashMap<String, List<ExtendedDataEntity>> infoKeyMap = new HashMap<>();
				// Set when any record fails any check. The checks are not short-circuited across
				// records, so every record in the batch still gets its own messages.
				boolean isBaseCheckFail = false;
				HashSet<String> goodsCodeSet = new HashSet<>();
				HashSet<Long> idSet = new HashSet<>();
				for (ExtendedDataEntity manualGoods : dataEntities) {
					DynamicObject dynamicObject = manualGoods.getDataEntity();
					if (checkFieldMustNeed(manualGoods, dynamicObject)) {
						isBaseCheckFail = true;
					}
					if (checkZZSTSGL(manualGoods, dynamicObject)) {
						isBaseCheckFail = true;
					}
					// A missing policy content becomes an empty string, so it adds nothing to the
					// key instead of the text null.
					String zzstsgl = null == dynamicObject.getString("zzstsgl") ? ""
							: dynamicObject.getString("zzstsgl");
					goodsCodeSet.add(dynamicObject.getString("goodscode"));
					idSet.add(dynamicObject.getLong("id"));
					DynamicObject taxClassCode = dynamicObject.getDynamicObject("taxclasscode");
					String mergeCode = null == taxClassCode ? "" : taxClassCode.getString("mergecode");
					// For example, code G01, name Pen, mergecode 101, rate 0.13 and no policy
					// content give the key G01Pen1010.13. The stored-record key on the later lines
					// is built the same way, so the two can be matched.
					String key = dynamicObject.getString("goodscode")// 商品编码
							+ dynamicObject.getString("name")// 商品名称
							+ mergeCode// 稅收分类编码
							+ dynamicObject.getString("taxrate")// 税率
							+ zzstsgl;// 优惠政策内容

					// The first record with a key only starts the list. Each later record with the
					// same key is flagged, so of two identical rows only the second gets the
					// duplicate message.
					List<ExtendedDataEntity> listManualGoods = infoKeyMap.get(key);
					if (null == listManualGoods) {
						listManualGoods = new ArrayList<>();
						infoKeyMap.put(key, listManualGoods);
					} else {
						if (checkRepeat(listManualGoods, manualGoods)) {
							isBaseCheckFail = true;
						}
					}
					listManualGoods.add(manualGoods);
				}

				// 如果上一步校验失败，则下一步不进行组合后比较
				if (!isBaseCheckFail) {
					// 对本次提交数据和数据库的数据对比 全部一直计入错误提示 排除本身
					String fields = "name,goodscode,taxclasscode,taxrate,taxpremark,zzstsgl,isallepinfo,items.epinfo,createorg,ctrlstrategy";
					// Stored records are narrowed to the batch's goods codes, since the key begins
					// with the goods code.
					DynamicObject[] dbGoodsInfos = BusinessDataServiceHelper.load("bdm_manual_set_goods",
							fields, new QFilter("goodscode", "in", goodsCodeSet).toArray());
					// Stored rows whose id is in the batch are dropped, so a record being edited
					// is not reported as a duplicate of its own saved copy.
					List<DynamicObject> filteredDbGoodsInfos = Arrays.stream(dbGoodsInfos)
							.filter(s -> !idSet.contains(s.getLong("id"))).collect(Collectors.toList());
					// 对比数据库 过滤掉本身 看是否有重复数据
					if (filteredDbGoodsInfos.size() > 0) {
						for (DynamicObject filteredDbGoodsInfo : filteredDbGoodsInfos) {
							String zzstsgl = null == filteredDbGoodsInfo.getString("zzstsgl") ? ""
									: filteredDbGoodsInfo.getString("zzstsgl");
							String key = filteredDbGoodsInfo.getString("goodscode")// 商品编码
									+ filteredDbGoodsInfo.getString("name")// 商品名称
									+ filteredDbGoodsInfo.getDynamicObject("taxclasscode")
											.getString("mergecode")// 稅收分類編碼
									+ filteredDbGoodsInfo.getString("taxrate")// 稅率
									+ zzstsgl;// 税收优惠政策内容
							// Stored records whose key matches no batch record are ignored.
							List<ExtendedDataEntity> listManualGoods = infoKeyMap.get(key);
							if (null != listManualGoods) {
								// 比较
								checkDbRepeat(listManualGoods, filteredDbGoodsInfo);
							}
						}
					}
				}

			} else {
				throw new KDBizException(
						ResManager.loadKDString("有其他纠偏信息在保存中，请稍后再试", "GoodsInfoSaveValidator_0", "imc-bdm-formplugin"));
			}
		} finally {
			if (lock != null) {
				lock.close();
			}
		}
	}

	/**
	 * A stored record, or the record being saved, usable by all organisations conflicts regardless
	 * of organisation. Otherwise a conflict needs at least one organisation shared by both sides.
	 * Only the first batch entity with the key is examined and flagged.
	 */
	private boolean checkDbRepeat(List<ExtendedDataEntity> listManualGoods, DynamicObject dbGoodsInfo) {
		// The organisations able to use each record are resolved through the control-strategy
		// helper from its stored or entered settings.
		HasPermOrgResultImpl dbResult = CtrlStrategyHelper.queryAllUseOrg(dbGoodsInfo);
		List<Long> dbHasPerOrgs = dbResult.getHasPermOrgs();
		ExtendedDataEntity extendedDataEntity = listManualGoods.get(0);
		DynamicObject saveGoodsInfo = extendedDataEntity.getDataEntity();
		HasPermOrgResultImpl saveResult = CtrlStrategyHelper.queryAllUseOrg(saveGoodsInfo);
		List<Long> saveHasPermOrgs = saveResult.getHasPermOrgs();
		if (dbResult.hasAllOrgPerm() || saveResult.hasAllOrgPerm()) {
			// db 或本次保存的数据对应组织为全局
			addErrorMessage(listManualGoods.get(0),
					ResManager.loadKDString("[商品编码+商品名称+税收分类编码+税率+优惠政策内容+企业]唯一性校验失败，与数据库中其他重复数据存在重复",
							"GoodsInfoSaveValidator_1", "imc-bdm-formplugin"));
			return true;
		}

		// 判断两数组中长整型是存在相同元素，没有组织时按空集合处理
		for (Long dbHasPerOrg : null == dbHasPerOrgs ? new ArrayList<Long>() : dbHasPerOrgs) {
			if (null != saveHasPermOrgs && saveHasPermOrgs.contains(dbHasPerOrg)) {
				addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("[商品编码+商品名称+税收分类编码+税率+优惠政策内容+企业]唯一性校验失败，与数据库中其他重复数据存在重复",
								"GoodsInfoSaveValidator_1", "imc-bdm-formplugin"));
				return true;
			}
		}

		// No shared organisation means the same key may exist for separate organisations. The
		// caller does not use this return value.
		return false;
	}

	/*
	 * 校验 当前数据是否存在重复
	 */
	private boolean checkRepeat(List<ExtendedDataEntity> listManualGoods, ExtendedDataEntity manualGoods) {
		// Reached only for the second and later batch records sharing a key, so it flags the
		// record unconditionally.
		addErrorMessage(manualGoods,
				ResManager.loadKDString("[商品编码+商品名称+税收分类编码+税率+优惠政策内容+企业]唯一性校验失败，存在重复数据",
						"GoodsInfoSaveValidator_2", "imc-bdm-formplugin"));
		return true;
	}

	/*
	 * 校验 商品名称 商品编码 税收分类编码 是否为空
	 */
	private boolean checkFieldMustNeed(ExtendedDataEntity manualGoods, DynamicObject obj) {
		// 商品名称 商品编码 税收分类编码 是否为空
		String name = obj.getString("name");// 商品名称
		String goodsCode = obj.getString("goodscode");// 商品编码
		DynamicObject taxClassCode = obj.getDynamicObject("taxclasscode");// 税收分类编码
		String taxRate = obj.getString("taxrate");// 税率
		String taxPremark = obj.getString("taxpremark");// 是否享受优惠政策
		obj.getBoolean("isallepinfo");// 是否全局
		obj.getDynamicObjectCollection("items");// 可使用公司

		// The method returns at the first failure, so each record gets at most one message from
		// these field checks, in this order.
		if (StringUtils.isBlank(name)) {
			addErrorMessage(manualGoods, ResManager.loadKDString("商品名称必填", "GoodsInfoSaveValidator_3", "imc-bdm-formplugin"));
			return true;
		}
		// Names longer than 100 characters are rejected with the shared API error message for
		// goods name length.
		if (name.length() > 100) {
			addErrorMessage(manualGoods, ApiErrCodeEnum.INVOICE_OPEN_GOODNAMELENGTH.getMsg());
			return true;
		}
		if (StringUtils.isBlank(goodsCode)) {
			addErrorMessage(manualGoods, ResManager.loadKDString("商品编码必填", "GoodsInfoSaveValidator_4", "imc-bdm-formplugin"));
			return true;
		}
		if (null == taxClassCode) {
			addErrorMessage(manualGoods, ResManager.loadKDString("纠偏后税编必填", "GoodsInfoSaveValidator_5", "imc-bdm-formplugin"));
			return true;
		}
		if (StringUtils.isBlank(taxRate)) {
			addErrorMessage(manualGoods, ResManager.loadKDString("纠偏后税率必填", "GoodsInfoSaveValidator_6", "imc-bdm-formplugin"));
			return true;
		}
		if (StringUtils.isBlank(taxPremark)) {
			addErrorMessage(manualGoods,
					ResManager.loadKDString("是否享受优惠政策必填", "GoodsInfoSaveValidator_7", "imc-bdm-formplugin"));
			return true;
		}
		// taxClassCode is non-null here because of the earlier null check. A tax class marked as a
		// summary item cannot be chosen.
		String sumItem = taxClassCode.getString("sumitem");
		if ("true".equals(sumItem)) {
			addErrorMessage(manualGoods, ResManager.loadKDString("纠偏后税编不能选择为汇总项的税收分类编码",
					"GoodsInfoSaveValidator_10", "imc-bdm-formplugin"));
			return true;
		}
		// The smart-match tax code is optional and is checked only when present.
		DynamicObject matchTaxClassCode = obj.getDynamicObject("matchclasscode");
		if (null != matchTaxClassCode) {
			sumItem = matchTaxClassCode.getString("sumitem");
			if ("true".equals(sumItem)) {
				addErrorMessage(manualGoods, ResManager.loadKDString("智能匹配税编不能选择为汇总项的税收分类编码",
						"GoodsInfoSaveValidator_11", "imc-bdm-formplugin"));
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs even when the required-field checks already failed, so one record can receive a message
	 * from each method.
	 */
	private boolean checkZZSTSGL(ExtendedDataEntity manualGoods, DynamicObject obj) {
		// 是否享受优惠政策为享受时，优惠政策内容必填。
		// 如果是免税和不征税，税率必须为0
		String taxPremark = obj.getString("taxpremark");
		String zzstsgl = obj.getString("zzstsgl");
		String taxRate = obj.getString("taxrate");// 税率
		// A taxpremark of 1 means the policy is enjoyed, and then the policy content must not be
		// blank.
		if ("1".equals(taxPremark) && StringUtils.isBlank(zzstsgl)) {
			addErrorMessage(manualGoods, ResManager
					.loadKDString("是否享受优惠政策为享受时，优惠政策内容必填", "GoodsInfoSaveValidator_8", "imc-bdm-formplugin"));
			return true;
		}
		if ("免税".equals(zzstsgl) || "不征税".equals(zzstsgl)) {
			// The comparison is an exact string match, so the stored rate text must have the same
			// form as the zero-percent constant's value.
			if (!TaxRate.ZERO_PERCENT.getRateValue().equals(taxRate)) {
				addErrorMessage(manualGoods,
						ResManager.loadKDString("优惠政策内容为免税或不征税时，税率必须为0%",
								"GoodsInfoSaveValidator_9", "imc-bdm-formplugin"));
				return true;
			}
		}
		return false;
	}

}
