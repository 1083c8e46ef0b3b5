/*
 * Keeps a map's entries as files in one directory: mapaDeArquivos links each key to a file name,
 * while subclasses read, write and delete the file contents. The constructor checks or creates the
 * directory, then calls popularCache so that entries already on disk can be loaded. put removes
 * any old entry, then writes the new file and records its name. get, remove and containsKey
 * consult only the in-memory table. size, isEmpty and clear work on the files in the directory
 * that pass the filter.
 */
package br.com.seldetra.comuns.cache.api;

import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public abstract class CacheEmArquivoAbstract<K, V> extends EstrategiaDeCacheAbstract<K, V> {

	protected File diretorioCache;

	protected final FileFilter filtro;
	/**
	 * Key to file-name index, so lookups never touch the directory, and a key is found only once
	 * its name is recorded here.
	 */
	protected Hashtable<K, String> mapaDeArquivos;

	public CacheEmArquivoAbstract(String urlCache, FileFilter filtro) throws ExcecaoCache {
		mapaDeArquivos = new Hashtable<K, String>();
		if (urlCache == null || "".equals(urlCache)) {
			throw new NullPointerException("A URL do cache não pode ser nula");
		}
		diretorioCache = new File(urlCache);
		// mkdirs returns false when the directory already exists, so exists() is checked before
		// failing.
		if (!diretorioCache.mkdirs() && !diretorioCache.exists()) {
			throw new ExcecaoCache("Não foi possível criar o arquivo '" + urlCache
					+ "' ou um de seus subdiretórios");
		}
		if (!diretorioCache.isDirectory()) {
			throw new ExcecaoCache("O cache não pode ser um arquivo");
		}
		this.filtro = filtro;
		// This runs inside this constructor, before any subclass constructor body or field
		// initializer has run.
		popularCache();
	}

	protected abstract void popularCache();

	protected abstract V lerArquivo(String nomeDoArquivo);

	protected abstract void escreverArquivo(String nomeDoArquivo, V valor);

	protected abstract V removerArquivo(String nomeDoArquivo);

	/**
	 * Lower-case letters and digits are kept, upper-cased; every other character becomes "_" and
	 * the hex code of each of its UTF-8 bytes, e.g. "ab-c 1" becomes "AB_2DC_201", so distinct keys
	 * never share a file name.
	 */
	protected String getNomeDoArquivo(Object key) {
		return Pattern.compile("[^a-z0-9]").matcher(key.toString()).replaceAll(caractere -> HexFormat.of()
				.withPrefix("_").formatHex(caractere.group().getBytes(StandardCharsets.UTF_8))).toUpperCase();
	}

	@Override
	public V get(Object key) {
		final String nomeDoArquivo = mapaDeArquivos.get(key);
		if (nomeDoArquivo == null) {
			return null;
		}
		return lerArquivo(nomeDoArquivo);
	}

	@Override
	public V put(K key, V value) {
		// Removing first deletes the old file through removerArquivo, and its value becomes put's
		// return value, or null if the key was new.
		V anterior = remove(key);
		String nomeDoArquivo = getNomeDoArquivo(key);
		// The file is written before the name is recorded, so the table only points at names
		// already passed to escreverArquivo.
		escreverArquivo(nomeDoArquivo, value);
		mapaDeArquivos.put(key, nomeDoArquivo);
		return anterior;
	}

	@Override
	public V remove(Object key) {
		String nomeDoArquivo = mapaDeArquivos.get(key);
		if (nomeDoArquivo == null) {
			return null;
		}
		mapaDeArquivos.remove(key);
		return removerArquivo(nomeDoArquivo);
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public void clear() {
		for (File arquivo : getArquivos()) {
			try {
				// If delete throws, the file is instead scheduled for deletion when the JVM exits,
				// and the loop goes on.
				arquivo.delete();
			} catch (Throwable e) {
				arquivo.deleteOnExit();
			}
		}
		mapaDeArquivos.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return mapaDeArquivos.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return false;
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		// This is a snapshot, not a view: each value is read from its file through get at call
		// time, and values works the same way.
		Set<Entry<K, V>> entrySet = new HashSet<Entry<K, V>>(size());
		for (K key : keySet()) {
			entrySet.add(new Entrada<K, V>(key, get(key)));
		}
		return entrySet;
	}

	@Override
	public Set<K> keySet() {
		return mapaDeArquivos.keySet();
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Entry<? extends K, ? extends V> entrada : m.entrySet()) {
			put(entrada.getKey(), entrada.getValue());
		}
	}

	@Override
	public Collection<V> values() {
		List<V> valores = new ArrayList<V>(size());
		for (K key : keySet()) {
			valores.add(get(key));
		}
		return valores;
	}

	@Override
	public int size() {
		// Counts the files on disk that pass filtro, not the entries in mapaDeArquivos.
		return getArquivos().length;
	}

	protected File[] getArquivos() {
		return diretorioCache.listFiles(filtro);
	}

	protected void salvarArquivo(File arquivo, InputStream dados, Logger log) {
		try {
			// copiarDados closes both streams itself; if the FileOutputStream cannot be opened,
			// dados is closed in the catch, and errors are only logged, never thrown.
			copiarDados(dados, new FileOutputStream(arquivo));
		} catch (IOException e) {
			fecharStreams(dados);
			if (log != null) {
				log.log(Level.WARNING, "Erro ao salvar arquivo '" + arquivo + "': " + e.getMessage());
			}
		}
	}

	protected void copiarDados(InputStream streamOrigem, OutputStream streamDestino) throws IOException {
		// os dois streams são fechados ao final da cópia, mesmo em caso de erro
		if (streamOrigem == null || streamDestino == null) {
			fecharStreams(streamOrigem);
			fecharStreams(streamDestino);
			return;
		}
		byte[] buffer = new byte[4096];
		int bytes;
		try {
			// read returns -1 at end of stream, and only the bytes actually read are written.
			while ((bytes = streamOrigem.read(buffer)) != -1) {
				streamDestino.write(buffer, 0, bytes);
			}
		} finally {
			fecharStreams(streamOrigem);
			fecharStreams(streamDestino);
		}
	}

	/**
	 * Accepts null and swallows close errors so cleanup never throws.
	 */
	protected void fecharStreams(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ignorada) {
			}
		}
	}
}
