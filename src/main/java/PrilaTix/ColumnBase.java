package PrilaTix;

import java.util.List;

/** A column of a result column model: a leaf or a group of columns, ordered, possibly pinned or hidden. */
public interface ColumnBase {
  String getName();

  int getOrder();

  ColumnBase getParent();

  List<ExprNode> getChildren();

  void replaceChild(ExprNode child, ColumnBase with);

  boolean isLeftPinned();

  boolean isRightPinned();

  boolean isFixed();

  boolean isHidden();
}
