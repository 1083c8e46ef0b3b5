package br.com.seldetra.comuns.cache.api;

import java.util.AbstractMap.SimpleEntry;

/**
 * Par chave/valor devolvido por <code>entrySet()</code>; segue o contrato de <code>Map.Entry</code>.
 *
 * @param <K>  O tipo da chave
 * @param <V>  O tipo do valor
 */
public class Entrada<K, V> extends SimpleEntry<K, V> {

	private static final long serialVersionUID = 1L;

	public Entrada(K chave, V valor) {
		super(chave, valor);
	}
}
