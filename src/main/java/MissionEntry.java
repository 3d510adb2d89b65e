// <mission(menu:MENU)>text: the text of a mission, shown like a page.
public final class MissionEntry extends PageBox {
    MissionEntry() {
        super(null);
    }

    void parse(String s) {
        fill(s);
    }
}
