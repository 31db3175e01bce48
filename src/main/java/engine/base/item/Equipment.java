package engine.base.item;

/**
 * A piece of equipment with two gem slots and a special gem.
 */
public class Equipment extends Item {
    private int slotCount;
    private int grade;
    private int quality;
    private int value;
    private Gem firstGem;
    private Gem secondGem;
    private Gem specialGem;

    public Equipment(byte id, int slotCount, int grade) {
        super(id, 1);
        this.slotCount = slotCount;
        this.grade = grade;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Puts g into the first free of the two gem slots; with both taken it is not added.
     */
    public void addGem(Gem g) {
        if(firstGem == null) {
            firstGem = g;
        } else if(secondGem == null) {
            secondGem = g;
        }
    }

    public Gem getFirstGem() {
        return firstGem;
    }

    public Gem getSecondGem() {
        return secondGem;
    }

    public Gem getSpecialGem() {
        return specialGem;
    }

    public void setSpecialGem(Gem g) {
        specialGem = g;
    }

    public int getGrade() {
        return grade;
    }

    public int getSlotCount() {
        return slotCount;
    }
}
