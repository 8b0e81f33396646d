/*
 * Lists trade and room categories, each pairing a display label, which toString returns, with an
 * integer code, which toInt returns; valueOf(int) maps a code back to its constant.
 */
package com.jalnolio.b.quote.model;

public enum HouseType {
	
	SD("水电", 1),
	WG("瓦工", 2),
	MG("木工", 3),
	YG("油工", 4),
	CC("拆除、新建、安装", 5),
	BASEQT("其他【知道报价】", 6),
	KT("客厅、进户、过道", 7),
	WS("卧室", 8),
	CF("厨房", 9),
	WSJ("卫生间", 10),
	YT("阳台", 11),
	SDZH("水电综合", 12),
	CCZH("拆除综合", 13),
	YMJ("衣帽间", 14),
	SF("书房", 15),
	CWJ("储物间", 16),
	/**
	 * Codes jump from 16 to 99 and then 101, so the type code differs from ordinal() for these two
	 * constants.
	 */
	QT("其他【分室】", 99),
	ZDY("自定义", 101);
	
	private String name;
	private int type;
	
	HouseType(String name, int type) {
		this.name = name;
		this.type = type;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	public int toInt() {
		return type;
	}

	/**
	 * Codes outside the listed set, such as 0, 17 or 100, reach the default branch and return SD,
	 * so an unknown code cannot be told apart from 1.
	 */
	public static HouseType valueOf(int intType) {
		HouseType type = SD;
		
		switch (intType) {
		case 1:
			type = SD;
			break;
		case 2:
			type = WG;
			break;
		case 3:
			type = MG;
			break;
		case 4:
			type = YG;
			break;
		case 5:
			type = CC;
			break;
		case 6:
			type = BASEQT;
			break;
		case 7:
			type = KT;
			break;
		case 8:
			type = WS;
			break;
		case 9:
			type = CF;
			break;
		case 10:
			type = WSJ;
			break;
		case 11:
			type = YT;
			break;
		case 12:
			type = SDZH;
			break;
		case 13:
			type = CCZH;
			break;
		case 14:
			type = YMJ;
			break;
		case 15:
			type = SF;
			break;
		case 16:
			type = CWJ;
			break;
		case 99:
			type = QT;
			break;
		case 101:
			type = ZDY;
			break;
		default:
			break;
		}
		
		return type;
	}

	
}
