/*
 * Callback through which an emptied ListLine asks its owning list to drop it.
 */
package sony.sdna.caracal.ExListView;

interface Remover{
	public void deleteColumn(ListLine line);
}
