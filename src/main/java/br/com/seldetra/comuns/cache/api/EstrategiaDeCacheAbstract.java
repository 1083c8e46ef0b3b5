package br.com.seldetra.comuns.cache.api;

import java.util.Map;

/**
 * <code>EstrategiaDeCacheAbstract</code> implementa uma estratégia específica de cache, por
 * exemplo, utilizando arquivos do sistema de arquivos.
 *
 * @param <K>  O tipo da chave
 * @param <V>  O tipo do valor
 */
public abstract class EstrategiaDeCacheAbstract<K, V> implements Map<K, V>
{
}
