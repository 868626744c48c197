/*
 * Keeps items in a 1-based array heap ordered by the given Comparator, with the largest on top. It
 * rebuilds the whole heap after every add, remove and pop rather than sifting one item. main shows
 * this by popping seven integers in descending order.
 */
package norteren.model.iprm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MaxHeap<T> {
	Comparator<T> c;

	public static void main(String args[])
	{
		Comparator<Integer> c = new Comparator<Integer>() {
			public int compare(Integer o1, Integer o2) {
				return o1.intValue() - o2.intValue();
			}

		};

		MaxHeap<Integer> mh = new MaxHeap<>(c);
		mh.add(4);
		mh.add(16);
		mh.add(10);
		mh.add(14);
		mh.add(7);
		mh.add(9);
		mh.add(3);

		System.out.println("height " + mh.getHeight());
		while(mh.isEmpty() == false)
			System.out.println( mh.pop());
	}

	List<T> items = new ArrayList<T>();

	public MaxHeap(Comparator<T> c) {
		this.c = c;
		items.add(null);// index zero is unused
	}

	/**
	 * The unchecked cast still checks for Comparator at run time, so an argument that is not one
	 * fails here with ClassCastException.
	 */
	public MaxHeap(T c) {
		this.c = (Comparator<T>)c;
		items.add(null);// index zero is unused
	}

	public void add(T t) {
		items.add(t);
		buildMaxHeap();
	}

	public void remove(T t){
		// This is always the Object overload, even for Integer items, because T is generic; it
		// drops the first equal item or nothing.
		items.remove(t);
		buildMaxHeap();		
	}
	public T top(){
		return items.get(1);
	}

	public boolean isEmpty(){
		if(getNumberOfItems() <= 0)
			return true;
		else
			return false;
	}
	public T pop() {
		if (getNumberOfItems() <= 0)
			throw new IllegalStateException("heap empty");

		T t = items.get(1);
		// Removing by value deletes index 1, the first slot after the placeholder; later items
		// shift left, and the rebuild restores heap order.
		items.remove(t);
		buildMaxHeap();
		return t;
	}

	public int getNumberOfItems() {
		return items.size() - 1;
	}

	public int getHeight() {
		return getHeight(1);
	}

	private int getHeight(int i) {
		if (i >= items.size())
			return 0;
		int left = i * 2;
		int right = left + 1;
		return Math.max(getHeight(left), getHeight(right)) + 1;
	}


	void buildMaxHeap()
	{
		// Only indices 1 to n/2 have children; with 7 items, indices 3, 2 and 1 are sifted
		// bottom-up, so each subtree is already a heap when its root is sifted.
		for (int i = getNumberOfItems() / 2; i >= 1; i--)
			maxHeapify(i);
	}

	// sifts the item at index i down until its subtree is a max-heap
	private void maxHeapify(int i)
	{

		if(i < 1 || i >= items.size())
			return;
		int left = i * 2;
		int right = left + 1;

		int max = i;

		if (left < items.size()) {
			T ileft = items.get(left);
			T mi = items.get(max);

			if (c.compare(mi, ileft) < 0)
				max = left;
		}

		if (right < items.size()) {
			T iright = items.get(right);
			T mi = items.get(max);
			if (c.compare(mi, iright) < 0)
				max = right;
		}

		if (max != i) {
			T mi = items.get(max);
			T ii = items.get(i);
			items.set(i, mi);
			items.set(max, ii);
			maxHeapify(max);
		}

	}

}
