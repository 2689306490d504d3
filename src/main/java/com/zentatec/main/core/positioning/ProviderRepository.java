/*
 * Holds provider names in priority order, where index 0 is the highest and a larger index is
 * lower. Adding ignores duplicates, and every query that looks up a name throws
 * IllegalArgumentException when that name is not in the list.
 */
package com.zentatec.main.core.positioning;

import java.util.ArrayList;
import java.util.List;

class ProviderRepository {
	private List<String> repository = new ArrayList<String>();

	private int getIndex(String providerName) {
		int index = repository.indexOf(providerName);
		if (index == -1)
			throw new IllegalArgumentException(providerName + " provider not contained in this repository");
		return index;
	}

	public void addProvider(String newProvider) {
		if (!repository.contains(newProvider))
			repository.add(newProvider);
	}

	public boolean firstIsHigher(String first, String second) {
		return getIndex(first) < getIndex(second);
	}

	/**
	 * Walks upward from the given index, so [a, b, c] with c gives [b, a], and a gives an empty
	 * list.
	 */
	public List<String> getAllHigherProviders(String provider) {
		List<String> result = new ArrayList<String>();
		int indexOfProvider = getIndex(provider);
		while (indexOfProvider != 0) {
			result.add(repository.get(--indexOfProvider));
		}
		return result;
	}

	public String getLowerProvider(String provider) {
		int index = getIndex(provider);
		if (index != repository.size() - 1)
			index++;
		return repository.get(index);
	}

	public String getProvider(int position) {
		return repository.get(position);
	}

	/**
	 * A position outside 0..size makes add throw, and the name is then appended at the end
	 * instead.
	 */
	public void insertProvider(String newProvider, int position) {
		if (!repository.contains(newProvider))
			try {
				repository.add(position, newProvider);
			}
			catch (IndexOutOfBoundsException e) {
				repository.add(newProvider);
			}
	}

	public void removeProvider(String providerToBeRemoved) {
		repository.remove(providerToBeRemoved);
	}

}
