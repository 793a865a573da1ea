/*
 * Statement node that wraps a base select and an optional extra select and collects the named
 * params of both into its own list. accept visits the base first and then the extra. Columns, row
 * sets, params and metadata are forwarded to the base alone, while filters are held locally.
 * Cloning deep-copies the base, extra and filters but shares the data source.
 */
package PrilaTix;

public class ChainedSelect extends SelectBase
{
  private DataSourceProvider ds;

  private SelectBase base;

  private SelectBase extra;

  private ColumnList<FilterItem> filters = new ColumnList<FilterItem>();

  public void setDataSource(DataSourceProvider ds)
  {
    this.ds = ds;
  }

  public DataSourceProvider getDataSource()
  {
    return this.ds;
  }
  
  public void setExtra(SelectBase select)
  {
    this.extra = select;
    
    // Params are appended without removing earlier ones, so setting an extra twice keeps both
    // selects' params.
    if (this.extra != null && this.extra.getNamedParams() != null)
    {
      for (NamedParam param : this.extra.getNamedParams())
      {
        this.namedParams.add(param);
      }
    }
  }

  public SelectBase getBase()
  {
    return this.base;
  }

  public SelectBase getExtra()
  {
    return this.extra;
  }

  public ChainedSelect(SelectBase base, SourceInfo location)
  {
    super(location);
    this.base = base;

    if (this.base != null && this.base.getNamedParams() != null)
    {
      for (NamedParam param : this.base.getNamedParams())
      {
        this.namedParams.add(param);
      }
    }
  }

  @Override
  public void accept(SchemaSource source) throws Exception
  {
    if (this.base != null)
      this.base.accept(source);
    
    if (this.extra != null)
      this.extra.accept(source);
  }

  /**
   * This and the other delegating getters and setters require a non-null base.
   */
  @Override
  public TableRef getColumn(String context)
  {
    return this.base.getColumn(context);
  }

  @Override
  public ColumnList<RowSet> getRowSet()
  {
    return this.getBase().getRowSet();
  }

  @Override
  public ColumnList<ColumnRef> getParams()
  {
    return this.base.getParams();
  }

  @Override
  public TableRef getMeta()
  {
    return this.base.getMeta();
  }

  @Override
  public void setParams(ColumnList<ColumnRef> cols)
  {
    this.getBase().setParams(cols);
  }

  @Override
  public void setFilters(ColumnList<FilterItem> list)
  {
    this.filters = list;
  }

  @Override
  public ColumnList<FilterItem> getFilters()
  {
    // A null list, from setFilters(null) or from copying one, yields a fresh empty list that is
    // not stored, so adding to it does not change this node.
    if (this.filters == null)
      return new ColumnList<FilterItem>();

    return this.filters;
  }
  
  @Override
  protected void copyFrom(StatementNode source)
  {
    super.copyFrom(source);
    ChainedSelect t = (ChainedSelect)source;
    this.filters = t.filters == null ? null : (ColumnList<FilterItem>)t.filters.clone();
    this.ds = t.ds;
    this.base = t.base == null ? null : (SelectBase)t.base.clone();
    this.extra = t.extra == null ? null : (SelectBase)t.extra.clone();
  }

  @Override
  public Object clone()
  {
    // Built with a null base, so the constructor adds no params; copyFrom then copies this node's
    // state.
    ChainedSelect t = new ChainedSelect(null, null);
    t.copyFrom(this);
    return t;
  }
}
