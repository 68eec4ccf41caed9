package lorvilia.opencart.mobikul;

/** A row of an expandable list: a group heading or an action. */
public interface Element {
    boolean isGroupSection();

    boolean isAction();
}
