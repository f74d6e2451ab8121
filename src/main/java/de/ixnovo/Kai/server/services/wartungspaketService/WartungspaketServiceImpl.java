/*
 * Manages maintenance package zip files kept in one directory per Mandant below the "DumpDir"
 * parameter (default "../dump"): it lists them, stores an uploaded stream as a new file, streams
 * one back out and deletes one. Each path built from a Mandant name or file name goes through
 * requireInside, which rejects anything that normalizes outside or onto its base directory.
 * createWartungspaket turns each zip into a Wartungspaket from its "inhalt.properties" entry, or
 * into one marked invalid. The listing is cached under "WARTUNGSPAKETE", upload and delete evict
 * all its entries, and each successful upload, download or delete writes a journal entry.
 */
package de.ixnovo.Kai.server.services.wartungspaketService;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
@CacheConfig(cacheNames = "WARTUNGSPAKETE")
public class WartungspaketServiceImpl extends AbstractKaiServiceImpl implements WartungspaketService {
    @Override
    @WebCacheMethod
    @Cacheable
    public List<Wartungspaket> getAllWartungspakete(User anmeldeUser, @WebCacheParam Mandant targetMandant) throws ServiceException{
        // Files.list returns only the direct entries of the Mandant directory, which getDumpDir
        // creates first if needed; try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.list(getDumpDir(targetMandant))) {
            // The regex must match the whole path string and ignores case in the suffix, so
            // "A1/Paket.ZIP" is listed while "A1/Paket.zip.bak" is not. Unreadable zips still show
            // up, as entries marked invalid.
            return (
                    files
                    .filter(p -> p.toString().matches(".*\\.[zZ][iI][pP]"))
                    .map(p -> createWartungspaket(targetMandant.getMandant(), p))
                    .toList()
            );
        } catch(IOException e) {
            // Only the directory listing can throw here, because createWartungspaket handles its
            // own IOExceptions.
            throw new ServiceException(e);
        }
    }

    /**
     * Lösche ein existierenden Wartungspaket
     *
     * @param anmeldeuser der Benutzer
     * @param wartungspaket das Paket
     * @return true, wenn erfolgreich
     */
    @Override
    @CacheEvict(allEntries = true)
    public Boolean deleteWartungspaket(User anmeldeuser, Wartungspaket wartungspaket) throws ServiceException {
        // Unlike getDumpDir, this builds the directory from the package's target Mandant without
        // trimming it and without creating it.
        String pfad = B2Parameter.getInstance().get("DumpDir", "../dump");
        // A target Mandant of ".." normalizes to the parent of DumpDir and an empty one normalizes
        // to DumpDir itself, so both are rejected.
        Path mandantDir = requireInside(Paths.get(pfad + "/"), Paths.get(pfad + "/" + wartungspaket.getTargetMandant()));
        // A file name such as "../B2/x.zip" leaves the Mandant directory and is rejected before
        // anything is deleted.
        Path target = requireInside(mandantDir, Paths.get(mandantDir.toString(), wartungspaket.getFilename()));
        try {
            // deleteIfExists returns false for a missing file, so only a delete that really
            // happened reaches the journal.
            if(Files.deleteIfExists(target)) {
                serviceProvider.getJournalService().log("SUPPGET", "IDEL", anmeldeuser, null, wartungspaket, 0, "Wartungspaket \"" + wartungspaket.getFilename() + "\" gelöscht.");
                return true;
            } else {
                throw new ServiceException("Wartungspaket nicht vorhanden.");
            }
        } catch(IOException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Lade ein existierenden Wartungspaket
     *
     * @param anmeldeuser der Benutzer
     * @param targetMandant der Mandant
     * @param filename der Dateiname
     * @param in der Input-Stream
     * @return Wartungspaket wenn erfolgreich
     */
    @Override
    @CacheEvict(allEntries = true)
    public Wartungspaket uploadWartungspaket(User anmeldeuser, Mandant targetMandant, String filename, InputStream in) throws ServiceException {
        // getDumpDir validates the Mandant directory and creates it if it does not exist yet.
        Path dir = getDumpDir(targetMandant);
        Path target = requireInside(dir, Path.of(dir.toString(), filename));
        // Existing packages are never overwritten; Files.copy without options also fails if the
        // file appears after this check, and that failure is wrapped below.
        if(Files.exists(target)) {
            throw new ServiceException("Wartungspaket existiert bereits.");
        }
        try {
            Files.copy(in, target);
            // The file just written is parsed again, so an upload that is not a readable zip is
            // kept on disk and returned marked invalid.
            Wartungspaket wartungspaket = createWartungspaket(targetMandant.getMandant(), target);
            if (wartungspaket != null) {
                serviceProvider.getJournalService().log("SUPPGET", "UPLD", anmeldeuser, null, wartungspaket, 0, "Wartungspaket \"" + wartungspaket.getFilename() + "\" hochgeladen.");
            }
            return wartungspaket;
        } catch(IOException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public void streamWartungspaket(User anmeldeUser, Wartungspaket wartungspaket, OutputStream out) throws ServiceException {
        // The Mandant is looked up through the Mandanten service, and getDumpDir then trims its
        // name, so this resolves the same directory as upload and listing.
        Mandant mandant = serviceProvider.getMandantenService().getMandant(anmeldeUser, wartungspaket.getTargetMandant());
        Path dir = getDumpDir(mandant);
        Path target = requireInside(dir, Path.of(dir.toString(), wartungspaket.getFilename()));
        if(Files.exists(target)) {
            try {
                Files.copy(target, out);
                // The journal entry is written only after the whole file has been copied to the
                // stream.
                serviceProvider.getJournalService().log("SUPPGET", "DNLD", anmeldeUser, null, wartungspaket, 0, "Wartungspaket \"" + wartungspaket.getFilename() + "\" heruntergeladen.");
            } catch(IOException e) {
                throw new ServiceException(e);
            }
        } else {
            throw new ServiceException("Wartungspaket " + wartungspaket.getFilename() + " existiert nicht.");
        }
    }

    private Path getDumpDir(Mandant targetMandant) throws ServiceException {
        // Verzeichnis des Mandanten unterhalb von DumpDir, wird bei Bedarf angelegt
        String pfad = B2Parameter.getInstance().get("DumpDir", "../dump");
        // The Mandant name is trimmed first, so " A1 " resolves to DumpDir/A1.
        Path dumpDir = requireInside(Paths.get(pfad + "/"), Paths.get(pfad + "/" + targetMandant.getMandant().trim()));
        if (!Files.exists(dumpDir)) {
            try {
                Files.createDirectories(dumpDir);
            } catch (IOException e) {
                throw new ServiceException("Verzeichnis " + dumpDir + " kann nicht angelegt werden.", e);
            }
        } else {
            // An existing non-directory path at this location is an error instead of being
            // replaced.
            if (!Files.isDirectory(dumpDir)) {
                throw new ServiceException("Pfad " + dumpDir + " ist kein Verzeichnis.");
            }
        }
        return dumpDir;
    }

    /**
     * Both paths are made absolute against the working directory and normalized, then compared by
     * name elements, so "/dump/A10" does not count as inside "/dump/A1". The target must lie
     * strictly below the base, and it is returned unnormalized.
     */
    private static Path requireInside(Path base, Path target) throws ServiceException {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(normalizedBase) || normalizedTarget.equals(normalizedBase)) {
            throw new ServiceException("Ungültiger Pfad: " + target);
        }
        return target;
    }

    /**
     * Liest den Inhalt eines bestehenen Wartungspaketes aus.
     *
     * @param targetMandant der Ziel-Mandant
     * @param zipFile die Zip-Datei
     * @return das Wartungspaket, bei unlesbarem Inhalt als ungültig markiert
     */
    private Wartungspaket createWartungspaket(String targetMandant, final Path zipFile) {
        // Stays null until an entry ending in "inhalt.properties" is read; with several such
        // entries, the last one read wins.
        Wartungspaket paket = null;
        try (ZipFile zf = new ZipFile(zipFile.toFile())) {
            List<FileHeader> fileHeaders = zf.getFileHeaders();
            for (int i = 0; i < fileHeaders.size(); i++) {
                FileHeader fileHeader = fileHeaders.get(i);
                if(fileHeader == null) {
                    continue;
                }
                String inner = fileHeader.getFileName();
                // Any name with this ending matches, including one inside a subfolder of the zip.
                if (inner.endsWith("inhalt.properties")) {
                    try (InputStream inhalt = zf.getInputStream(fileHeader)) {
                        Properties p = new Properties();
                        p.load(inhalt);
                        paket = new Wartungspaket();
                        // Missing keys get placeholders: "?" for Mandant, version and creator, and
                        // "" for Buchungskreis and comment.
                        paket.setMandant(p.getProperty("Mandant", "?"));
                        paket.setBuckr(p.getProperty("Buchungskreis", ""));
                        paket.setVersion(p.getProperty("Version", "?"));
                        paket.setUserid(p.getProperty("Ersteller", "?"));
                        paket.setResourceid("");    // stub
                        paket.setComment(p.getProperty("Kommentar", "").trim());
                        paket.setFilename(zipFile.getFileName().toString());
                        try {
                            // Without Datum and Uhrzeit the creation time defaults to 31.12.2099
                            // 23:59:59.
                            paket.setCreationtime(new Timestamp(Const.SDF_ddMMyyyyHHmmss.parse(
                                            p.getProperty("Datum", "31.12.2099")
                                            + " " + p.getProperty("Uhrzeit", "23:59:59"))
                                    .getTime()));
                        } catch (ParseException pe) {
                            // On a parse error the creation time stays unset and the message is
                            // appended, so an empty comment becomes ", <message>".
                            paket.setComment(
                                Optional.ofNullable(paket.getComment()).orElse("")
                                + ", "
                                + pe.getMessage()
                            );
                        }
                        try {
                            // The file's modification time in milliseconds serves as the package
                            // id; if the attributes cannot be read, the id falls back to
                            // System.nanoTime below.
                            BasicFileAttributes attr = Files.readAttributes(zipFile, BasicFileAttributes.class);
                            paket.setId(attr.lastModifiedTime().toMillis());
                            paket.setFilesize(attr.size());
                        } catch (IOException ioe) {
                            paket.setComment(Optional.ofNullable(paket.getComment()).orElse("") + ", " + ioe.getMessage());
                        }
                        paket.setTargetMandant(targetMandant);
                        paket.setInvalid(false);
                        // Boolean.parseBoolean yields false for a missing key, so each absent flag
                        // reads as false.
                        paket.setFlagConfig(Boolean.parseBoolean(p.getProperty("Konfiguration")));
                        paket.setFlagLogfiles(Boolean.parseBoolean(p.getProperty("Logdateien")));
                        paket.setFlagStammdaten(Boolean.parseBoolean(p.getProperty("Stammdaten")));
                        paket.setFlagInventare(Boolean.parseBoolean(p.getProperty("Inventare")));
                        // The photo flag needs both the "fotos.enabled" parameter (default "true",
                        // case ignored) and the package's own Fotos property.
                        paket.setFlagFotos(B2Parameter.getInstance().get("fotos.enabled","true").equalsIgnoreCase("true") && Boolean.parseBoolean(p.getProperty("Fotos")));
                        paket.setFlagHistorie(Boolean.parseBoolean(p.getProperty("Historie")));
                        paket.setFlagInventuren(Boolean.parseBoolean(p.getProperty("Inventuren")));
                        paket.setFlagEreignisprotokoll(Boolean.parseBoolean(p.getProperty("Ereignisprotokoll")));
                        paket.setFlagBenutzer(Boolean.parseBoolean(p.getProperty("Benutzer")));
                        paket.setFlagBerechtigungen(Boolean.parseBoolean(p.getProperty("Berechtigungen")));
                        if(paket.getId() == null) {
                            paket.setId(System.nanoTime());
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The error is printed only when the protocol level is WARNING or finer. If it happens
            // after a properties entry was read, that earlier package is still returned as valid.
            if(B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue()) {
                B2Protocol.getInstance().printError(e);
            }
        }
        // Reached when no properties entry was found or the zip could not be opened; a placeholder
        // is built from file attributes alone.
        if(paket == null) {
            paket = new Wartungspaket();
            paket.setFilename(zipFile.toString());
            paket.setComment("Ungültige Datei");
            // The bare file name replaces the full path set just above, so clients always get the
            // name relative to the Mandant directory.
            paket.setFilename(zipFile.getFileName().toString());
            try {
                BasicFileAttributes attr = Files.readAttributes(zipFile, BasicFileAttributes.class);
                paket.setId(attr.lastModifiedTime().toMillis());
                paket.setFilesize(attr.size());
                // Invalid packages take their creation time from the file's modification time,
                // because there is no properties data to read it from.
                paket.setCreationtime(new Timestamp(attr.lastModifiedTime().toMillis()));
            } catch (IOException ioe) {
                paket.setComment(Optional.ofNullable(paket.getComment()).orElse("") + ", " + ioe.getMessage());
            }
            paket.setTargetMandant(targetMandant);
            paket.setInvalid(true);
            if(paket.getId() == null) {
                paket.setId(System.nanoTime());
            }
        }
        return paket;
    }
}
