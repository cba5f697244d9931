#Ralroren-Turnier 2026|Gruppenphase: Fr, 12.06.2026, 18:00h
2:1 FC Rot - SV Blau|Gruppenphase: Sa, 13.06.2026, 18:00h
3:2 nV TSV Grün - FC Rot|Gruppenphase: So, 14.06.2026, 18:00h
-- SV Blau - TSV Grün|Finale:       Sa, 01.07.2099, 20:00h
-:- Sieger A - Sieger B|Alle Zeiten in MESZ