#####18.12.2026|Max|Auslosung|Die Gruppen für 2027 stehen fest.***
##17.12.2026|Erika|Rekord|Über 40 Mannschaften haben gemeldet.***
##10.12.2026|Max|Hallenturnier|Das Hallenturnier findet im Januar statt.