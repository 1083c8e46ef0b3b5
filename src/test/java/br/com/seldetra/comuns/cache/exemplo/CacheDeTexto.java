/*
 * Stores each String value as a UTF-8 text file in the cache directory by implementing the file
 * hooks of the abstract cache. popularCache rebuilds the key-to-file-name map from the names
 * getArquivos returns. The read, write and remove hooks resolve those names against
 * diretorioCache, and writes go through salvarArquivo.
 */
package br.com.seldetra.comuns.cache.exemplo;

import br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map.Entry;
import java.util.logging.Logger;

/**
 * Exemplo de uso da biblioteca: guarda cada valor como um arquivo de texto UTF-8, cujo nome
 * decodificado volta a ser a chave quando o cache é reaberto.
 */
public class CacheDeTexto extends CacheEmArquivoAbstract<String, String> {

	private static final Logger LOG = Logger.getLogger(CacheDeTexto.class.getName());

	public CacheDeTexto(String urlCache, FileFilter filtro) throws ExcecaoCache {
		super(urlCache, filtro);
	}

	@Override
	protected void popularCache() {
		for (File arquivo : getArquivos()) {
			// Reverses the name encoding: AB_2DC_201 lowercases to ab_2dc_201, becomes ab%2dc%201,
			// and decodes to "ab-c 1".
			String chave = URLDecoder.decode(arquivo.getName().toLowerCase().replace('_', '%'), StandardCharsets.UTF_8);
			// Maps the decoded key to the on-disk name, which the other hooks then receive as
			// nomeDoArquivo.
			mapaDeArquivos.put(chave, arquivo.getName());
		}
	}

	@Override
	protected String lerArquivo(String nomeDoArquivo) {
		try {
			return Files.readString(new File(diretorioCache, nomeDoArquivo).toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A missing or unreadable file surfaces as UncheckedIOException, because the hook
			// cannot throw the checked exception.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	protected void escreverArquivo(String nomeDoArquivo, String valor) {
		salvarArquivo(new File(diretorioCache, nomeDoArquivo),
				new ByteArrayInputStream(valor.getBytes(StandardCharsets.UTF_8)), LOG);
	}

	@Override
	protected String removerArquivo(String nomeDoArquivo) {
		// Reads the file before deleting it so the removed value can be returned.
		String valor = lerArquivo(nomeDoArquivo);
		new File(diretorioCache, nomeDoArquivo).delete();
		return valor;
	}

	/**
	 * Uso: CacheDeTexto diretorio chave=valor...
	 */
	public static void main(String[] args) throws ExcecaoCache {
		// The first argument is the directory, and the null filter is passed unchanged to the
		// superclass.
		CacheDeTexto cache = new CacheDeTexto(args[0], null);
		for (int i = 1; i < args.length; i++) {
			// Splits only at the first '=', so "a=b=c" stores key a with value "b=c".
			String[] par = args[i].split("=", 2);
			cache.put(par[0], par[1]);
		}
		for (Entry<String, String> entrada : cache.entrySet()) {
			System.out.println(entrada.getKey() + "=" + entrada.getValue());
		}
		System.out.println("size=" + cache.size());
	}
}
