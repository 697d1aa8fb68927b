/*
 * Enum-like registry of request kinds, each a singleton with a byte ordinal and a display name.
 * The private constructor records each instance in the shared Values and Names arrays, indexed by
 * ordinal. Those arrays must therefore exist before the first instance is built. Equality and
 * hashing depend on the ordinal alone.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Errors;

public final class ActionType {
	/**
	 * Index into Values and Names; an instance from the public no-argument constructor keeps 0, a
	 * slot no named type fills.
	 */
	public byte Ord;

	public ActionType() {

	}

	/**
	 * Registers the instance under its ordinal; if another instance already holds that slot,
	 * Errors.fail() is called before the slot is written.
	 */
	private ActionType(byte ord, String name) {
		this.Ord = ord;
		if (Values[ord] != null) {
			Errors.fail();
		}
		Values[ord] = this;
		Names[ord] = name;
	}

	/**
	 * Ordinals start at 1 and each follows the previous one, ending with Seeds at 18; slot 0 stays
	 * empty.
	 */
	public static final byte Ord_SelectByKey = 1;

	public static final byte Ord_Select = Ord_SelectByKey + 1;
	public static final byte Ord_SelectCount = Ord_Select + 1;
	public static final byte Ord_NewId = Ord_SelectCount + 1;
	public static final byte Ord_Commit = Ord_NewId + 1;

	public static final byte Ord_Delete = Ord_Commit + 1;
	public static final byte Ord_Update = Ord_Delete + 1;
	public static final byte Ord_UpdateNoIndex = Ord_Update + 1;
	public static final byte Ord_Insert = Ord_UpdateNoIndex + 1;

	public static final byte Ord_Execute = Ord_Insert + 1;

	public static final byte Ord_Page_Delete = Ord_Execute + 1;
	public static final byte Ord_Page_Update = Ord_Page_Delete + 1;
	public static final byte Ord_Page_Select = Ord_Page_Update + 1;
	public static final byte Ord_Page_Insert = Ord_Page_Select + 1;
	public static final byte Ord_Page_Update_Part = Ord_Page_Insert + 1;

	public static final byte Ord_Cube = Ord_Page_Update_Part + 1;
	public static final byte Ord_Dispose = Ord_Cube + 1;
	public static final byte Ord_Seeds = Ord_Dispose + 1;

	public static final ActionType[] Values;
	public static final String[] Names;
	static {
		// Sized Ord_Seeds + 1 so the highest ordinal, 18, has a slot. This block sits above the
		// instance fields so it runs first during class initialisation; if it were moved below
		// them, the constructor would find Values still null.
		Values = new ActionType[Ord_Seeds + 1];
		Names = new String[Ord_Seeds + 1];
	}

	@Override
	public String toString() {
		return Names[Ord];
	}

	@Override
	public boolean equals(Object obj) {
		// Compares ordinals only, so an instance built with the no-argument constructor whose Ord
		// was later set to an existing ordinal equals that named type.
		if (this.Ord == ((ActionType) obj).Ord) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.Ord;
	}

	public static final ActionType Insert = new ActionType(Ord_Insert,
			"insert");

	public static final ActionType Delete = new ActionType(Ord_Delete,
			"delete");
	public static final ActionType Update = new ActionType(Ord_Update,
			"update");
	public static final ActionType UpdateNoIndex = new ActionType(
			Ord_UpdateNoIndex, "updateNoIndex");

	public static final ActionType PageInsert = new ActionType(
			Ord_Page_Insert, "PageInsert");

	public static final ActionType PageDelete = new ActionType(
			Ord_Page_Delete, "PageDelete");

	public static final ActionType PageUpdate = new ActionType(
			Ord_Page_Update, "PageUpdate");

	public static final ActionType PageUpdatePart = new ActionType(
			Ord_Page_Update_Part, "PageUpdatePart");

	public static final ActionType PageSelect = new ActionType(
			Ord_Page_Select, "PageSelect");

	public static final ActionType SelectByKey = new ActionType(
			Ord_SelectByKey, "selectByKey");
	public static final ActionType SelectCount = new ActionType(
			Ord_SelectCount, "selectCount");
	public static final ActionType Select = new ActionType(Ord_Select,
			"select");
	public static final ActionType NewId = new ActionType(Ord_NewId,
			"newId");

	public static final ActionType Commit = new ActionType(Ord_Commit,
			"commit");

	public static final ActionType Execute = new ActionType(Ord_Execute,
			"execute");
	public static final ActionType Cube = new ActionType(Ord_Cube,
			"cube");
	public static final ActionType Dispose = new ActionType(Ord_Dispose,
			"dispose");
	public static final ActionType Seeds = new ActionType(Ord_Seeds,
			"seeds");
}
