/**
 * Holds the item catalogue as parallel static arrays in which one index is one item across every
 * array. initItems sizes them to 12 slots through allocate and fills each slot with defineItem,
 * after which getDescription turns a slot into one line of text with its name, its positive stats
 * and its price. Nothing here is usable before the arrays are allocated, and a later allocate call
 * drops every earlier definition.
 */
public final class ItemTable {
    public static byte[] category;
    public static byte[] subType;
    public static String[] names;
    public static short[] price;
    public static short[] attack;
    public static short[] defense;
    public static short[] speed;
    public static byte[] mpCost;
    public static byte[] regenRate;
    public static byte[] expBonus;
    public static byte[] goldBonus;
    public static byte[] skillBonus;

    private ItemTable() {
    }

    /**
     * Only stats above zero get a clause, each led by a comma, and the price always comes last
     * after a space; item 5 gives its name, defense 100, speed 100 and price 2200 with no attack
     * clause. mpCost, expBonus and goldBonus are shown as percentages.
     */
    public static String getDescription(int index) {
        StringBuffer sb = new StringBuffer();
        sb.append(names[index]);
        if (attack[index] > 0) {
            sb.append(",\u653b\u51fb").append(attack[index]);
        }
        if (defense[index] > 0) {
            sb.append(",\u9632\u5fa1").append(defense[index]);
        }
        if (speed[index] > 0) {
            sb.append(",\u901f\u5ea6+").append(speed[index]);
        }
        if (mpCost[index] > 0) {
            sb.append(",\u6cd5\u529b\u6d88\u8017-").append(mpCost[index]).append("%");
        }
        if (regenRate[index] > 0) {
            sb.append(",\u6062\u590d\u901f\u5ea6+").append(regenRate[index]);
        }
        if (expBonus[index] > 0) {
            sb.append(",\u83b7\u5f97\u7ecf\u9a8c+").append(expBonus[index]).append("%");
        }
        if (goldBonus[index] > 0) {
            sb.append(",\u83b7\u5f97\u91d1\u94b1+").append(goldBonus[index]).append("%");
        }
        if (skillBonus[index] > 0) {
            sb.append(",\u6280\u80fd+").append(skillBonus[index]);
        }
        sb.append(" \u4ef7\u683c").append(price[index]);
        return sb.toString();
    }

    /**
     * Category codes 3, 0, 6 and 9 each hold three items, numbered 0 to 2 by subType within the
     * category.
     */
    public static void initItems() {
        allocate(12);
        defineItem(0, 3, 0, "\u5149\u660e\u6cd5\u6756", 1000, 20, 0, 0, 0, 0, 0, 0, 0);
        defineItem(1, 3, 1, "\u80dc\u5229\u6cd5\u6756", 1500, 40, 0, 0, 0, 0, 0, 0, 0);
        defineItem(2, 3, 2, "\u795e\u5723\u6cd5\u6756", 2000, 80, 0, 0, 0, 0, 0, 0, 0);
        defineItem(3, 0, 0, "\u9c81\u56e0\u6cd5\u888d", 800, 0, 40, 0, 0, 0, 0, 0, 0);
        defineItem(4, 0, 1, "\u6218\u58eb\u4e4b\u8863", 1400, 0, 80, 0, 0, 0, 0, 0, 0);
        defineItem(5, 0, 2, "\u98ce\u4e4b\u5723\u8863", 2200, 0, 100, 100, 0, 0, 0, 0, 0);
        defineItem(6, 6, 0, "\u6218\u795e\u6212\u6307", 5000, 50, 0, 0, 0, 0, 0, 0, 1);
        defineItem(7, 6, 1, "\u6062\u590d\u6212\u6307", 6000, 0, 0, 0, 0, 2, 0, 0, 0);
        defineItem(8, 6, 2, "\u9b54\u6cd5\u6307\u73af", 8000, 0, 0, 0, 20, 0, 0, 0, 0);
        defineItem(9, 9, 0, "\u7ecf\u9a8c\u9879\u94fe", 5000, 0, 0, 0, 0, 0, 30, 0, 0);
        defineItem(10, 9, 1, "\u9ec4\u91d1\u9879\u94fe", 6000, 0, 0, 0, 0, 0, 0, 50, 0);
        defineItem(11, 9, 2, "\u6280\u80fd\u9879\u94fe", 8000, 0, 0, 0, 0, 0, 0, 0, 1);
    }

    /**
     * Replaces every array with zero-filled ones of the given size, so slots never passed to
     * defineItem have null names.
     */
    public static void allocate(int size) {
        category = new byte[size];
        subType = new byte[size];
        names = new String[size];
        price = new short[size];
        attack = new short[size];
        defense = new short[size];
        speed = new short[size];
        mpCost = new byte[size];
        regenRate = new byte[size];
        expBonus = new byte[size];
        goldBonus = new byte[size];
        skillBonus = new byte[size];
    }

    /**
     * Arguments are narrowed without checks: price and the three combat stats must fit a short (up
     * to 32767) and the other numbers a byte (-128 to 127), or they wrap.
     */
    public static void defineItem(int index, int cat, int sub, String itemName, int itemPrice,
                                  int atk, int def, int spd, int mp, int regen, int exp, int gold, int skill) {
        category[index] = (byte) cat;
        subType[index] = (byte) sub;
        names[index] = itemName;
        price[index] = (short) itemPrice;
        attack[index] = (short) atk;
        defense[index] = (short) def;
        speed[index] = (short) spd;
        mpCost[index] = (byte) mp;
        regenRate[index] = (byte) regen;
        expBonus[index] = (byte) exp;
        goldBonus[index] = (byte) gold;
        skillBonus[index] = (byte) skill;
    }
}
